/*
 * Runs the audio cache service inside a started app host under Robolectric and drives it through
 * row context menu picks, service intents and direct calls, then checks item states, files on
 * disk, the saved cache file, the download notification and the broadcasts sent. setUp starts a
 * local HTTP server, writes a four-item URL playlist before the app starts, and records every
 * cache broadcast by its short action name in events. Each service test calls start() before it
 * touches screen or svc. The last test drives AudioCacheMap on its own with room for two entries,
 * so that eviction can be traced step by step.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.miletia.trumpetsound.trumpetmusic.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache as the started app uses it, downloading from a server of the test's own on
 * 127.0.0.1: every answer is 40000 bytes of audio/mpeg, "/page…" answers text/html and
 * "/slow…" pauses half way.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The first test asserts that the service binds to this file name when it starts.
     */
    private static final String CACHE = "audio_cache.dat";
    private HttpServer server;
    /**
     * These are the playlist rows 0 to 3: plain audio, an answer typed text/html, an answer that
     * stalls half way, and a port with nothing listening.
     */
    private String a, page, slow, gone;
    private AppHost host;
    private Audio453470 screen;
    private AudioCacheService svc;
    /**
     * Holds the short action names of the received cache broadcasts in arrival order, so tests can
     * count or look up each one.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {

        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The declared length of 40000 matches the two 20000-byte writes below, so each answer
            // is complete unless the client stops reading.
            ex.sendResponseHeaders(200, 40000);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[20000]);
                out.flush();
                // The pause falls between the two halves, which keeps the slow download open half
                // way.
                if (path.startsWith("/slow")) {
                    Thread.sleep(500);
                }
                out.write(new byte[20000]);
            } catch (Exception ignored) {
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        page = base + "page.mp3";
        slow = base + "slow.mp3";
        // The socket is bound to a free port and closed when the try block ends, so requests to
        // gone find nothing listening on that port.
        try (ServerSocket closed = new ServerSocket(0)) {
            gone = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        }

        host = new AppHost();
        Playlist playlist = new Playlist();
        playlist.items = new ArrayList<>();
        // Each URI becomes a URL item titled by itself, so the array order fixes the row numbers
        // that pick() uses.
        for (String uri : new String[]{a, page, slow, gone}) {
            AudioItem.ItemBuilder item = new AudioItem.ItemBuilder();
            item.uri = item.title = uri;
            item.type = AudioItem.ItemType.URL;
            playlist.items.add(item.build());
        }
        // The playlist is written before start(), so the file already exists when the app comes
        // up.
        new Playlist.PlaylistFile(playlist).save(host.app, "Audio453470_playlist.json");

        IntentFilter filter = new IntentFilter();
        // Every public field of the Broadcasts class is read as a static String action. get(null)
        // works only because those fields are static.
        for (Field action : AudioCacheService.Broadcasts.class.getFields()) {
            filter.addAction((String) action.get(null));
        }
        // An intent that carries a category matches only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The greedy pattern removes everything up to the last dot, so an action ending in
        // ".DOWNLOADED" is stored as "DOWNLOADED".
        register(filter, intent -> events.add(intent.getAction().replaceAll(".*\\.", "")));
    }

    @After
    public void tearDown() throws Exception {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * BroadcastReceiver is an abstract class, so this one-method interface lets lambdas supply the
     * receive step.
     */
    interface OnReceive {
        void onReceive(Intent intent);
    }

    /**
     * The receiver is registered with the host app's local broadcast manager and is never
     * unregistered.
     */
    private void register(IntentFilter filter, OnReceive onReceive) {
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.onReceive(intent);
            }
        }, filter);
    }

    /**
     * This must run before any test uses screen or svc.
     */
    private void start() {
        screen = host.start();
        svc = host.service(AudioCacheService.class);
    }

    /** Picks a row's context menu item of the given group, as a long press would offer it. */
    private void pick(int group, int row) {
        // RoboMenuItem takes the row as its item id, and the group selects the action. In these
        // tests group 12 downloads, 13 cancels and 19 deletes, as their assertions show.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null while no notification with this id is posted; the tests read null as
        // meaning that no download is shown.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private AudioCacheMap read(String filename) throws Exception {
        // The map is built with room for 9 entries and no removal listener, then filled from the
        // named file.
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.load(host.app, filename);
        return map;
    }

    @Test
    public void boundCacheLoadsItsFileAndMergesTheLegacyOne() throws Exception {
        // Both files hold a, but the current file's 1000 wins over the legacy 2000. Only slow,
        // which exists in the legacy file alone, is merged in with 3000.
        AudioCacheMap current = new AudioCacheMap(9, null);
        current.setSavedPosition(a, 1000);
        current.save(host.app, CACHE);
        AudioCacheMap legacy = new AudioCacheMap(9, null);
        legacy.setSavedPosition(a, 2000);
        legacy.setSavedPosition(slow, 3000);
        legacy.save(host.app, "Audio453470_cache.dat");

        start();

        assertEquals(CACHE, svc.currentFilename);
        assertEquals(1000, svc.getSavedPosition(a));
        assertEquals(3000, svc.getSavedPosition(slow));
        // After the merge the legacy file is removed and reported as not found.
        assertFalse(host.app.getFileStreamPath("Audio453470_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio453470_cache.dat"));
        assertTrue(events.contains("LOADED"));
    }

    @Test
    public void downloadKeepsTheFileUntilDeleted() throws Exception {
        start();
        Notification[] progress = new Notification[1];
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast captures the notification shown at that moment, so the last
        // captured one can be checked after the download ends.
        register(filter, intent -> progress[0] = downloadNotification());

        // The same row is picked twice before anything runs. Only one DOWNLOADING broadcast is
        // asserted, so the second request does not start another download.
        pick(12, 0);
        pick(12, 0);
        host.run();

        File file = new File(svc.getFilePath(a));
        assertEquals(40000, file.length());
        assertEquals(svc.getAudioCacheDir(), file.getParent());
        assertTrue(file.getName().endsWith(".mp3"));
        assertTrue(svc.getItem(a).pinned);
        assertEquals(DOWNLOADED, svc.getItem(a).state);
        // The maximum of 40000 equals the Content-Length that the server declares.
        assertEquals(40000, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, Collections.frequency(events, "DOWNLOADING"));
        assertTrue(events.containsAll(Arrays.asList("DOWNLOADED", "SAVED")));
        assertNull(downloadNotification());
        // The saved cache file is read back with a separate map to show that the download was
        // written to disk.
        assertTrue(read(CACHE).hasFile(a));

        // svc is fetched again after the host leaves and returns, and the cached file is still
        // known.
        host.leaveAndReturn();
        svc = host.service(AudioCacheService.class);
        assertTrue(svc.hasFile(a));

        events.clear();
        // Picking download on an already cached row only reports ALREADY_IN_CACHE, with no new
        // download and no notification.
        pick(12, 0);
        host.run();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertFalse(events.contains("DOWNLOADING"));
        assertNull(downloadNotification());

        pick(19, 0);
        host.run();
        assertTrue(events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(svc.hasFile(a));
    }

    @Test
    public void failedCancelledOrRefusedDownloadsLeaveNoFile() {
        start();
        // slow is started first and cancelled last (13, 2). page fails on its text/html type, and
        // gone fails because nothing is listening.
        pick(12, 2);
        pick(12, 1);
        pick(12, 3);
        pick(13, 2);
        host.run();

        assertEquals(ERROR, svc.getItem(page).state);
        assertEquals(ERROR, svc.getItem(gone).state);
        assertEquals(CANCELLED, svc.getItem(slow).state);
        for (String uri : new String[]{page, gone, slow}) {
            assertFalse(new File(svc.getFilePath(uri)).exists());
        }
        assertNull(downloadNotification());

        // With external storage unmounted, a download request for a ends with a not cached and no
        // notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(12, 0);
        host.run();
        assertFalse(svc.isCached(a));
        assertNull(downloadNotification());
    }

    @Test
    public void savedCacheLoadsInANewServiceAndOtherFilesGetTheirDownloads() throws Exception {
        start();
        // With EXTRA_ONLY_IF_CHANGED the second save, which has no change since the first, sends
        // no SAVED broadcast, so exactly one SAVED is counted.
        Intent save = new Intent(AudioCacheService.Actions.SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.Actions.EXTRA_ONLY_IF_CHANGED, true);
        svc.setSavedPosition(a, 5000);
        svc.setItemState(a, PAUSED);
        host.app.startService(save);
        host.run();
        host.app.startService(save);
        host.run();
        assertEquals(1, Collections.frequency(events, "SAVED"));

        // Downloads queued under other.dat end after the service went back to audio_cache.dat;
        // one of them fails.
        String b = a.replace("a.mp3", "b.mp3");
        svc.setCurrentFile("other.dat", false);
        svc.download(b);
        svc.download(gone.replace("gone.mp3", "lost.mp3"));
        svc.setCurrentFile(CACHE, false);
        host.run();
        // b was queued while other.dat was current, so its result lands in other.dat and not in
        // audio_cache.dat.
        assertFalse(svc.isCached(b));
        AudioCacheMap other = read("other.dat");
        assertTrue(other.hasFile(b));
        assertEquals(DOWNLOADED, other.getState(b));
        assertTrue(new File(other.getFilePath(b)).exists());
        assertTrue(events.contains("DOWNLOADED"));
        assertNull(downloadNotification());

        // A second host starts a new service that reads the saved position 5000 and the state
        // PAUSED back from the file.
        AppHost second = new AppHost();
        second.start();
        AudioCacheService next = second.service(AudioCacheService.class);
        assertNotSame(svc, next);
        assertEquals(5000, next.getSavedPosition(a));
        assertEquals(PAUSED, next.getItem(a).state);
    }

    @Test
    public void fullMapPushesOutTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map has room for two entries, and the listener records each removal as the URI
        // followed by its deleted flag, for example a's URL plus "true".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, wasDeleted) -> deleted.add(uri + wasDeleted));
        File file = new File(map.getCacheDir(), map.makeFileName(a));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setFileName(a, file.getName());
        map.setHasFile(a, true);
        map.setState(page, QUEUED);
        // Touching a makes page the least recently used entry. Adding slow therefore evicts page,
        // which has no file and adds nothing to deleted.
        map.getItem(a);
        map.setState(slow, QUEUED);
        assertTrue(map.isCached(a));
        assertFalse(map.isCached(page));
        assertEquals(Collections.emptyList(), deleted);

        // The entries are now a and slow, with a the older. Adding gone evicts a and deletes its
        // file, and the listener gets a plus true.
        map.setState(gone, QUEUED);
        assertFalse(map.isCached(a));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList(a + true), deleted);
    }
}
