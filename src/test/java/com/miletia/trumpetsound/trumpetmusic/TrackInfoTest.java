/*
 * Opens the Track info dialog from a row's context menu and returns the texts of its visible
 * views, joined with "|". Asset tags come from ShadowMediaMetadataRetriever, keyed by a data
 * source built from each asset's offset in the package. Stream status comes from a local
 * HttpServer whose /7.html handler waits on the release latch and then returns body. A test can
 * therefore change the reply between lookups, or hold it back while cancelling the progress
 * dialog.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Track info from a row's context menu: asset tags and a live stream's SHOUTcast status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread.
     */
    private volatile String body;
    /**
     * startWithStreams(true) opens the latch at once; cancellingDropsTheLookup opens it only after
     * the progress dialog is cancelled, so the reply arrives too late.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Stops the server so its handler thread ends; server stays null in tests that never create
     * one.
     */
    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTagsAndRecreation() throws Exception {
        // Every descriptor becomes "asset@" plus its offset, the same key asset() builds, so
        // metadata registered under that key is found when the app reads the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource fanfare = asset("fanfare.ogg");
        ShadowMediaMetadataRetriever.addMetadata(fanfare, METADATA_KEY_TITLE, "Royal Fanfare");
        ShadowMediaMetadataRetriever.addMetadata(fanfare, METADATA_KEY_ARTIST, "Brass Band");
        ShadowMediaMetadataRetriever.addMetadata(fanfare, METADATA_KEY_ALBUM, "Calls");
        ShadowMediaMetadataRetriever.addMetadata(fanfare, METADATA_KEY_YEAR, "1999");
        // Reading taps.ogg throws. Its dialog, like Reveille's with no tags registered, still
        // shows the playlist title and description.
        ShadowMediaMetadataRetriever.addException(asset("taps.ogg"), new IllegalArgumentException());
        host.start();
        // The tag title "Royal Fanfare" replaces the playlist title, and the description still
        // follows the tags.
        assertEquals("Royal Fanfare|Brass Band|Calls|1999|A short fanfare", shown(info(0)));
        // After recreation the dialog shows again with the same texts, without reopening the menu.
        host.recreate();
        assertEquals("Royal Fanfare|Brass Band|Calls|1999|A short fanfare", shown(ShadowDialog.getLatestDialog()));
        assertEquals("Reveille|The morning call", shown(info(1)));
        assertEquals("Taps|The evening call", shown(info(2)));
    }

    @Test
    public void streamStatusAndRemoteFileTags() throws Exception {
        // Tags are keyed by the third track's URI, so its dialog shows them even though nothing
        // answers there.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/song.mp3", METADATA_KEY_TITLE, "Real Song");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/song.mp3", METADATA_KEY_ARTIST, "Singer");
        startWithStreams(true);
        // Worked example: listeners 5, status 1 (Online), peak 10, maximum 100, unique 4, bitrate
        // 128, and everything after the sixth comma as the song, commas included. The tags are
        // stripped, and the title becomes "Station", a blank line, then the song.
        body = "<html><body>5,1,10,100,4,128,Artist - Song, Part 2</body></html>";
        assertEquals("Station\n\nArtist - Song, Part 2|Online\nListeners: 5 (4 unique)\n"
                + "Peak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps|Jazz", shown(info(0)));
        // Status 0 gives Offline, and an empty song leaves the title as just "Station".
        body = "0,0,0,100,0,64,";
        assertEquals("Station|Offline\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 100\nBitrate: 64 kbps|Jazz", shown(info(0)));
        // A non-numeric field, only six fields, or an empty body shows no status at all. The body
        // is the assertion message, so a failure names it.
        for (String bad : new String[]{"5,1,x,100,4,128,Song", "5,1,10,100,4,128", ""}) {
            body = bad;
            assertEquals(bad, "Station|Jazz", shown(info(0)));
        }
        // No status line appears when the stream's server does not answer.
        assertEquals("No server|Gone", shown(info(1)));
        // An .mp3 URL track shows retriever tags instead of a stream status.
        assertEquals("Real Song|Singer|Remote", shown(info(2)));
    }

    @Test
    public void cancellingDropsTheLookup() throws Exception {
        startWithStreams(false);
        body = "5,1,10,100,4,128,Song";
        menu(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog shows while the reply is held. It is cancelled and the main looper
        // idled before the latch opens, and afterwards no newer dialog appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        release.countDown();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    /** The retriever's data source for an asset, known by its offset in the package. */
    private DataSource asset(String name) throws Exception {
        // Only the start offset is used; the descriptor is closed afterwards.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private void startWithStreams(boolean answer) throws Exception {
        if (answer) {
            release.countDown();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            // HttpServer takes -1 to mean no response body, so an empty body is sent with no
            // content.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("streams", "Streams");
        // Items are set directly rather than through addTracks, so each description can differ
        // from its title.
        builder.items = new ArrayList<>();
        builder.items.add(stream("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Station", "Jazz"));
        builder.items.add(stream("http://127.0.0.1:1/live", "No server", "Gone"));
        builder.items.add(stream("http://127.0.0.1:1/song.mp3", "Song file", "Remote"));
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio453470_playlist.json");
        host.start();
    }

    private static AudioItem stream(String uri, String title, String description) {
        AudioItem.ItemBuilder item = new AudioItem.ItemBuilder();
        item.uri = uri;
        item.title = title;
        item.description = description;
        // A uri ending in ".mp3" becomes URL and anything else LIVE_STREAM; ".../live" is a live
        // stream.
        item.type = uri.endsWith(".mp3") ? AudioItem.ItemType.URL : AudioItem.ItemType.LIVE_STREAM;
        return item.build();
    }

    /** Long-presses a row and picks "Track info" in its context menu. */
    private void menu(int row) {
        // rowMenu returns the row's menu titles, and "Track info" must be the first of them.
        assertEquals("Track info", host.rowMenu(row, "Track info").get(0));
    }

    private Dialog info(int row) {
        menu(row);
        // Running the host lets the lookup finish before the latest dialog is read.
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog's visible texts: title, artist, album, year, stream status, description. */
    private static String shown(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.append(texts.length() > 0 ? "|" : "").append(view.getText());
            }
        }
        return texts.toString();
    }
}
