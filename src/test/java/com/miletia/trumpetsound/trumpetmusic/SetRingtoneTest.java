/*
 * Checks setting a track as the ringtone, notification sound or alarm sound from a row's context
 * menu. The screen first asks for the write-settings permission and then the storage permission,
 * each with a confirm dialog. The sound is then copied into the public Ringtones, Notifications or
 * Alarms directory, recorded as a media-store insert, and the matching Settings.System value is
 * pointed at the inserted row. start writes the playlist, sets both permissions and registers a
 * receiver that collects the SetRingtoneService broadcasts in sent. The other helpers answer
 * dialogs and permission requests and check the last insert.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowEnvironment.setExternalStorageState;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * STORAGE is the only runtime permission requested; RING, NOTE and ALARM are the context-menu
     * titles passed to host.rowMenu.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE",
            RING = "Set as ringtone", NOTE = "Set as notification sound", ALARM = "Set as alarm sound";
    final AppHost host = new AppHost();
    /**
     * Actions of the broadcasts received, in order; assertBlocked requires this list to be empty.
     */
    final List<String> sent = new ArrayList<>();
    Audio453470 s;
    ShadowActivity a;

    /** Starts the app on mounted storage, with both permissions or neither, on the given tracks. */
    void start(boolean granted, String... tracks) throws Exception {
        // Robolectric's media store acts for a scoped-storage app; this app (target 28) writes
        // _data as a legacy app may, so inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        // tracks holds three comma-separated strings: uris, titles (also used as the third array)
        // and types. With no tracks, no file is written and the app starts on its expanded three
        // tracks.
        if (tracks.length > 0) {
            Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("p", "p");
            // Values are split on commas, so they must contain none. All three lists must have the
            // same count, because unequal arrays give an empty playlist.
            b.addTracks(tracks[0].split(","), tracks[1].split(","), tracks[1].split(","), tracks[2].split(","));
            new Playlist.PlaylistFile(b.build()).save(host.app, "Audio453470_playlist.json");
        }
        writeSettings(granted);
        if (granted) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        s = host.start();
        a = shadowOf(s);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered only after start, so broadcasts sent while starting are not
        // recorded.
        LocalBroadcastManager.getInstance(s).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED is used as the refused
     * state.
     */
    void writeSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Called without host.run, so the refusal must happen on the menu click itself: the toast is
     * shown, no service is started and no broadcast is sent.
     */
    void assertBlocked(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(sent.isEmpty());
    }

    /** Checks the shown confirm dialog's message and presses OK or Cancel. */
    void confirm(int message, boolean ok) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.getString(message), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
    }

    void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest r = a.getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(r.requestedPermissions));
        // Answers with PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for the single storage
        // permission, then runs what follows.
        s.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{granted ? 0 : -1});
        host.run();
    }

    String setting(String name) {
        return Settings.System.getString(s.getContentResolver(), name);
    }

    File sound(String dir, String name) {
        return new File(getExternalStoragePublicDirectory(dir), name);
    }

    /**
     * Checks the most recent insert. _data must be the public file path, and title the file name
     * before its first dot ("Fanfare.ogg" gives "Fanfare"). The type flag must be true, the insert
     * must target the external audio URI, and the setting must start with that URI plus "/".
     */
    void assertSet(String dir, String file, String setting, String flag) {
        List<InsertStatement> inserts = shadowOf(s.getContentResolver()).getInsertStatements();
        InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(sound(dir, file).getPath(), insert.getContentValues().get("_data"));
        assertEquals(file.substring(0, file.indexOf('.')), insert.getContentValues().get("title"));
        assertEquals(true, insert.getContentValues().get(flag));
        assertEquals(insert.getUri(), android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        assertTrue(setting(setting).startsWith(insert.getUri() + "/"));
    }

    @Test
    public void setsEachSoundType() throws Exception {
        start(true);
        // Columns: menu title, public directory, expected file name, Settings.System key,
        // media-store flag. Row i is Fanfare, Reveille and Taps in turn.
        String[][] cases = {{RING, DIRECTORY_RINGTONES, "Fanfare.ogg", "ringtone", "is_ringtone"},
                {NOTE, DIRECTORY_NOTIFICATIONS, "Reveille.ogg", "notification_sound", "is_notification"},
                {ALARM, DIRECTORY_ALARMS, "Taps.ogg", "alarm_alert", "is_alarm"}};
        for (int i = 0; i < 3; i++) {
            String[] c = cases[i];
            host.rowMenu(i, c[0]);
            host.run();
            // The asset name is the lowercased file name ("Fanfare.ogg" gives "fanfare.ogg"), and
            // the copy must be exactly as long as the asset.
            assertEquals(s.getAssets().open(c[2].toLowerCase()).available(), sound(c[1], c[2]).length());
            assertSet(c[1], c[2], c[3], c[4]);
        }
        // Each of the three requests ends with one success broadcast.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_RINGTONE_SET), sent);
    }

    @Test
    public void permissionStepsComeFirst() throws Exception {
        start(false);
        // Showing the rationale makes the storage request go through its confirm dialog first.
        shadowOf(s.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.rowMenu(1, NOTE);
        host.run();
        // Write settings comes first. OK opens ACTION_MANAGE_WRITE_SETTINGS for a result, and the
        // op is allowed before that result returns. Then the storage dialog appears, and granting
        // the permission sets the notification sound.
        confirm(R.string.write_settings_permission_request, true);
        Intent settings = a.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(true);
        a.receiveResult(settings, 0, null);
        host.run();
        confirm(R.string.file_save_permission_request, true);
        answerPermission(true);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), sent);
        assertNotNull(setting("notification_sound"));
    }

    @Test
    public void refusalSetsNothing() throws Exception {
        start(false);
        host.rowMenu(2, ALARM);
        host.run();
        confirm(R.string.write_settings_permission_request, true);
        // Returning from the settings screen without permission stops the flow: no storage
        // permission is requested.
        a.receiveResult(a.getNextStartedActivityForResult().intent, 0, null);
        host.run();
        assertNull(a.getLastRequestedPermission());
        // With write settings now allowed, the second attempt goes straight to the storage
        // request. No rationale is set here, so no dialog is shown, and denying the request sets
        // nothing.
        writeSettings(true);
        host.rowMenu(2, ALARM);
        host.run();
        answerPermission(false);
        assertTrue(sent.isEmpty());
        assertNull(setting("alarm_alert"));
    }

    @Test
    public void deviceStatesBlockSetting() throws Exception {
        start(true);
        // Unmounted storage refuses the request at once with a toast.
        setExternalStorageState(MEDIA_UNMOUNTED);
        host.rowMenu(0, ALARM);
        assertBlocked("Unable to set the alarm sound: no external storage");
        setExternalStorageState(MEDIA_MOUNTED);
        // Storage is denied so that a request is made. The phone type becomes NONE while that
        // request is pending, so even after it is granted the ringtone is refused.
        shadowOf(host.app).denyPermissions(STORAGE);
        host.rowMenu(0, RING);
        host.run();
        shadowOf(s.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerPermission(true);
        assertBlocked("Unable to set a ringtone on a device without a phone");
        // rowMenu with a null title only lists the menu titles; on a device without a phone the
        // ringtone entry is left out.
        assertFalse(host.rowMenu(0, null).contains(RING));
    }

    @Test
    @Config(qualifiers = "h700dp")
    public void tracksOfEachKind() throws Exception {
        // Port 0 picks a free port. Every path answers with five zero bytes and a Content-Length
        // of 5.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write(new byte[5]);
            x.close();
        });
        server.start();
        // A seven-byte file in the app's private directory, used as the FILE track.
        File file = new File(host.app.getFilesDir(), "f.mp3");
        Files.write(file.toPath(), new byte[7]);
        // Four tracks: a live stream, an asset named gone.ogg, the private file, and a web URL on
        // the local server with a query string.
        start(true, "http://127.0.0.1:9/live,gone.ogg," + file + ",http://127.0.0.1:"
                + server.getAddress().getPort() + "/a/b.mp3?x=1", "Live,Gone,Mine,Web", "LIVE_STREAM,ASSET,FILE,URL");
        host.rowMenu(0, NOTE);
        // A live stream is refused on the click itself.
        assertBlocked("Unable to set a live stream as the notification sound");
        host.rowMenu(1, NOTE);
        host.run();
        // The gone.ogg asset ends in BROADCAST_ERROR, and no copy or setting is left behind.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), sent);
        assertFalse(sound(DIRECTORY_NOTIFICATIONS, "Gone.ogg").exists());
        assertNull(setting("notification_sound"));
        // Both requests are queued before one run.
        host.rowMenu(2, NOTE);
        host.rowMenu(3, ALARM);
        host.run();
        server.stop(0);
        // The copy is named from the track title plus the source's extension. "/a/b.mp3?x=1" gives
        // Web.mp3, so the query is not part of the extension. Each copy's length matches its
        // source (7 and 5 bytes).
        assertEquals(7, sound(DIRECTORY_NOTIFICATIONS, "Mine.mp3").length());
        assertEquals(5, sound(DIRECTORY_ALARMS, "Web.mp3").length());
        // One error plus two successes.
        assertEquals(3, sent.size());
        assertSet(DIRECTORY_ALARMS, "Web.mp3", "alarm_alert", "is_alarm");
    }
}
