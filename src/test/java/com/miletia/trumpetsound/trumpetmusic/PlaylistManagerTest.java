/*
 * Drives Audio453470_PlaylistManager under Robolectric. writePlaylist puts a playlist JSON file in
 * the app's private files. send starts the manager with an action intent and a filename extra,
 * runs the AppHost, and returns the status the manager recorded. The tests check when a saved file
 * is shown and when the three tracks the app expands itself (Fanfare, Reveille, Taps) replace it,
 * which status each LOAD, SAVE, EXPAND and CANCEL request leaves, and that stopping the screen
 * saves its repeat mode. titles reads the list shown on screen and savedTitles reads the list
 * stored on disk, so the two can be compared.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The name the manager loads and saves; tests write this file directly and read it back, and
     * SetRingtoneTest and TrackInfoTest use the same literal.
     */
    static final String FILE = "Audio453470_playlist.json";
    /**
     * Action names are built as PREFIX + "action." + name, so send("LOAD", ...) sends PREFIX
     * followed by "action.LOAD".
     */
    static final String PREFIX = "com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used to date a file two days back or one day
     * ahead.
     */
    static final long DAY = 86400000L;
    /**
     * JUnit makes a new instance for each test method, so every test gets its own AppHost.
     */
    final AppHost host = new AppHost();

    /** Writes the playlist file as the manager saves it; items are uri, title, type triples. */
    static void writePlaylist(Context context, long savedMillis, String... items) throws Exception {
        // Only savedMillis and the items vary; the other fields are fixed. Values are appended
        // without escaping, so uris and titles must not contain quotes or backslashes. For
        // example, writePlaylist(ctx, t, "a.ogg", "Alpha", "ASSET") writes one item
        // {"uri":"a.ogg","title":"Alpha","type":"ASSET"}.
        StringBuilder json = new StringBuilder("{\"id\":\"" + Audio453470.class.getName()
                + "\",\"name\":\"Audio453470/playlist_0\",\"source\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"timestamp\":1,"
                + "\"currentTrack\":0,\"currentPosition\":0,\"savedMillis\":" + savedMillis + ",\"items\":[");
        // Steps through the items three at a time, so their count must be a multiple of three or
        // items[i + 1] throws. With no items the array is left empty.
        for (int i = 0; i < items.length; i += 3) {
            // A comma goes before every object except the first.
            json.append(i > 0 ? "," : "").append("{\"uri\":\"").append(items[i]).append("\",\"title\":\"")
                    .append(items[i + 1]).append("\",\"type\":\"").append(items[i + 2]).append("\"}");
        }
        // MODE_PRIVATE replaces any earlier file in getFilesDir(), which is the directory
        // badRequestsReportErrors checks.
        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // "]}" closes the items array and the top-level object.
            out.write(json.append("]}").toString().getBytes("UTF-8"));
        }
    }

    /**
     * ScreenTest uses this as well. While the RecyclerView has no adapter yet, the loop condition
     * fails at once and the list comes back empty instead of throwing.
     */
    static List<String> titles(Audio453470 screen) {
        TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /**
     * Reads the file back through the same PlaylistFile and Playlist classes the app uses, so it
     * shows what a later load would get.
     */
    private List<String> savedTitles() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : new Playlist(file, host.app).items) {
            titles.add(item.title);
        }
        return titles;
    }

    /**
     * startService only queues the intent; host.run lets the manager handle it, and readStatus
     * then gives the status that request left.
     */
    private PlaylistStatus send(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio453470_PlaylistManager.class);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILENAME", filename);
        host.app.startService(intent);
        host.run();
        return Audio453470_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        // Before any request has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio453470_PlaylistManager.readStatus(host.app));
        // With no file, the screen shows the expanded tracks, writes that same list to disk and
        // reports SAVED.
        Audio453470 screen = host.start();
        List<String> expected = java.util.Arrays.asList("Fanfare", "Reveille", "Taps");
        assertEquals(expected, titles(screen));
        assertEquals(expected, savedTitles());
        assertEquals(PlaylistStatus.SAVED, Audio453470_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFreshFileIsShown() throws Exception {
        // A file saved a minute ago counts as fresh and is shown in place of the expanded tracks.
        writePlaylist(host.app, System.currentTimeMillis() - 60000, "a.ogg", "Alpha", "ASSET");
        assertEquals(java.util.Collections.singletonList("Alpha"), titles(host.start()));
    }

    @Test
    public void aFileSavedTwoDaysAgoIsExpandedInstead() throws Exception {
        // At two days old the file is ignored and the three expanded tracks are shown, so the age
        // limit lies between one minute and two days.
        writePlaylist(host.app, System.currentTimeMillis() - 2 * DAY, "a.ogg", "Alpha", "ASSET");
        assertEquals(3, titles(host.start()).size());
    }

    @Test
    public void loadRulesForAgeAndName() throws Exception {
        assertEquals(PlaylistStatus.NOT_FOUND, send("LOAD", "missing.json"));
        writePlaylist(host.app, System.currentTimeMillis() - 2 * DAY, "a.ogg", "Alpha", "ASSET");
        // The same two-day-old file sent through a plain LOAD action is STALE.
        assertEquals(PlaylistStatus.STALE, send("LOAD", FILE));
        // The load intent the audio service is given accepts a file of any age.
        host.app.startService(Audio453470_PlaylistManager.newLoadIntent(host.app, FILE));
        host.run();
        assertEquals(PlaylistStatus.FRESH, Audio453470_PlaylistManager.readStatus(host.app));
        // A savedMillis a day ahead of now is also STALE, so timestamps in the future are refused
        // as well as ones that are too old.
        writePlaylist(host.app, System.currentTimeMillis() + DAY, "a.ogg", "Alpha", "ASSET");
        assertEquals(PlaylistStatus.STALE, send("LOAD", FILE));
    }

    @Test
    public void stopSavesAndRestartReloads() throws Exception {
        // Two tracks, saved now so they are fresh.
        writePlaylist(host.app, System.currentTimeMillis(), "a.ogg", "Alpha", "ASSET", "b.ogg", "Beta", "ASSET");
        Audio453470 screen = host.start();
        // From the file's repeat mode OFF, one click sets ONE_TRACK, and pausing and stopping the
        // screen must write that mode to the file.
        screen.findViewById(R.id.indicator_repeat).performClick();
        host.controller.pause().stop();
        host.run();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(host.app, FILE);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, new Playlist(saved, host.app).repeatMode);

        // The file is replaced while the screen is stopped; restart and resume must reload it,
        // leaving only Gamma on screen.
        writePlaylist(host.app, System.currentTimeMillis(), "c.ogg", "Gamma", "ASSET");
        host.controller.restart().resume();
        host.run();
        assertEquals(java.util.Collections.singletonList("Gamma"), titles(screen));
    }

    @Test
    public void cancelReportsACancelledLoadOrExpansion() {
        // A CANCEL queued before a request is handled in the same run and marks that request as
        // cancelled: first EXPAND, then LOAD.
        Audio453470_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio453470_PlaylistManager.class));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, send("EXPAND", FILE));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio453470_PlaylistManager.class));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, send("LOAD", FILE));
    }

    @Test
    public void badRequestsReportErrors() {
        // An empty filename makes LOAD fail with ERROR_LOADING.
        assertEquals(PlaylistStatus.ERROR_LOADING, send("LOAD", ""));
        // With no loaded playlist, both SAVE and EXPAND fail, and neither writes the file.
        Audio453470_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, send("SAVE", FILE));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send("EXPAND", FILE));
        assertTrue(!new File(host.app.getFilesDir(), FILE).exists());
    }
}
