package com.miletia.trumpetsound.trumpetmusic;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.miletia.trumpetsound.trumpetmusic.AudioService.PlayerState.*;
import static org.junit.Assert.*;

/** The download and playback items of a row's context menu (groups 11 to 19). */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
    private final AppHost host = new AppHost();
    /**
     * Holds every data source handed to the media player, so a test can tell whether the cached
     * file or the URL was played.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private String url;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A list of a URL track served from 127.0.0.1 and an asset track. */
    private AudioService startWithServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4000]);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // After the time, the arguments come in threes of URI, title and type, giving row 0 the
        // URL track and row 1 the asset.
        PlaylistManagerTest.writePlaylist(host.app, System.currentTimeMillis(),
                url, "Song", "URL", "fanfare.ogg", "Fanfare", "ASSET");
        // Every source is recorded and given a length of TRACK_MILLIS with no scheduled errors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        });
        host.start();
        return host.service(AudioService.class);
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFileUntilItIsDeleted() throws Exception {
        AudioService service = startWithServer();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> urlItems = host.rowMenu(0, null);
        // The URL row offers download and playback items but no delete before any download. The
        // asset row offers no Download, and no Pause while nothing plays.
        assertTrue(urlItems.containsAll(Arrays.asList("Download and play", "Download", "Play", "Rewind to start")));
        assertFalse(urlItems.contains("Delete download"));
        List<String> assetItems = host.rowMenu(1, null);
        assertFalse(assetItems.contains("Download") || assetItems.contains("Pause"));

        host.rowMenu(0, "Download and play");
        host.run();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        assertEquals(Playing, service.getState());
        assertEquals("Song", service.getNowPlayingText());
        assertFalse(service.isStreaming());
        // Playback uses the downloaded file's path, not the URL, so the service is not streaming.
        assertTrue(played.contains(DataSource.toDataSource(file.getPath())));

        assertTrue(host.rowMenu(0, null).contains("Delete download"));
        host.rowMenu(0, "Delete download");
        host.run();
        assertFalse(file.exists());
        assertFalse(host.rowMenu(0, null).contains("Delete download"));
    }

    @Test
    public void aDownloadOffersCancelWhichStopsIt() throws Exception {
        startWithServer();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(host.rowMenu(0, null).contains("Cancel download"));
        // No run happens between Download and the menu check, so the download is still under way
        // and Cancel is offered.
        host.rowMenu(0, "Download");
        assertTrue(host.rowMenu(0, null).contains("Cancel download"));
        host.rowMenu(0, "Cancel download");
        host.run();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(host.rowMenu(0, null).contains("Cancel download"));
    }

    @Test
    public void thePlayingRowOffersPauseStopAndRewind() {
        host.start();
        AudioService service = host.service(AudioService.class);
        host.rowMenu(1, "Play");
        host.run();
        assertEquals("Reveille", service.getNowPlayingText());
        // Row 0 is not the playing row, so its menu has no Stop.
        assertFalse(host.rowMenu(0, null).contains("Stop"));
        host.advance(5000);
        host.rowMenu(1, "Pause");
        host.run();
        assertEquals(Paused, service.getState());
        host.rowMenu(1, "Rewind to start");
        host.run();
        assertEquals(0, service.getCurrentPosition());
        assertTrue(host.rowMenu(1, null).contains("Stop"));
        host.rowMenu(1, "Stop");
        host.run();
        assertEquals(Stopped, service.getState());
    }

    @Test
    public void aPausedTrackPlaysOnFromItsPositionUntilRewound() {
        host.start();
        AudioService service = host.service(AudioService.class);
        host.tap(0);
        host.advance(5000);
        host.rowMenu(0, "Pause");
        host.run();
        // Tapping another row and then row 0 again resumes row 0 from its paused position, which
        // lies between 5000 and 6000 ms.
        host.tap(2);
        host.tap(0);
        int resumed = service.getCurrentPosition();
        assertTrue(String.valueOf(resumed), resumed >= 5000 && resumed < 6000);

        host.rowMenu(0, "Pause");
        host.run();
        host.tap(2);
        // Rewinding row 0 while another row is current resets its kept position, so the next tap
        // starts it within the first second.
        host.rowMenu(0, "Rewind to start");
        host.run();
        host.tap(0);
        assertTrue(service.getCurrentPosition() < 1000);
    }
}
