/*
 * Drives the playback service through the started screen's views, options menu and row taps, and
 * through intents sent straight to the service, with Robolectric's shadow media player supplying
 * track lengths and errors. @Before starts the host and fetches the service for every test. Tests
 * check the service state, the now-playing text, the activated row and the visible controls. The
 * default playlist has three rows, Fanfare, Reveille and Taps, in that order. Further tests cover
 * playlist loading and expansion, repeat modes, failing sources and streaming.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.miletia.trumpetsound.trumpetmusic.AudioService.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * This prefix builds the service's extra keys by hand for the intents below.
     */
    private static final String EXTRA = "com.miletia.trumpetsound.trumpetmusic.extra.";
    private final AppHost host = new AppHost();
    private Audio453470 screen;
    private AudioService service;

    @Before
    public void start() {
        screen = host.start();
        service = host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Besides the state and title, this checks that the recycler child at the given index is
     * activated, which marks the current row.
     */
    private void assertOn(int row, String title, AudioService.PlayerState state) {
        assertEquals(state, service.getState());
        assertEquals(title, service.getNowPlayingText());
        View rowView = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
        assertTrue(rowView.isActivated());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        host.tap(1);
        assertOn(1, "Reveille", Playing);
        assertEquals("Reveille", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Playing 5500 ms shows "0:05", so the clock counts whole elapsed seconds.
        host.advance(5500);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        host.tap(0);
        host.advance(5000);
        click(R.id.pause);
        assertOn(0, "Fanfare", Paused);
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertOn(0, "Fanfare", Playing);
        // Play resumes from the paused position, so the position is at least the 5000 ms already
        // played.
        assertTrue(service.getCurrentPosition() >= 5000);
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertOn(1, "Reveille", Playing);
        assertEquals("Reveille", text(R.id.track_title));
        click(R.id.prev);
        assertOn(0, "Fanfare", Playing);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(Stopped, service.getState());
        // After a stop the position reads -1, and the play button shows again.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theSeekBarSeeks() {
        host.tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.run();
        assertTrue(service.getCurrentPosition() >= 12000);
        assertEquals(12000, bar.getProgress());
    }

    @Test
    public void aFinishedTrackFollowsTheRepeatMode() {
        // Each click moves to the next repeat mode. The first click gives ONE_TRACK, so a finished
        // row 1 plays row 1 again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.tap(1);
        host.advance(AppHost.TRACK_MILLIS);
        assertOn(1, "Reveille", Playing);

        // After the second click, finishing the last row wraps around to row 0.
        click(R.id.indicator_repeat);
        host.tap(2);
        host.advance(AppHost.TRACK_MILLIS);
        assertOn(0, "Fanfare", Playing);

        // After the third click, playback runs from row 1 through row 2 and then stops with no
        // active track.
        click(R.id.indicator_repeat);
        host.tap(1);
        host.advance(AppHost.TRACK_MILLIS);
        assertOn(2, "Taps", Playing);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(Stopped, service.getState());
        assertFalse(service.hasActiveTrack());
    }

    @Test
    public void aFailingSourceMovesOnThenStopsWithTheError() {
        // Every source reports an error 1 ms in. Starting at row 0, each of the three tracks fails
        // in turn, errorCount reaches 3, and the service stops on the last title, Taps.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        host.tap(0);
        host.advance(10);
        assertEquals(3, service.errorCount);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play Taps", text(R.id.track_title));
    }

    /**
     * The intent carries the track index, the playlist id and an immutable PendingIntent that
     * loads the playlist file, which lets the service load a playlist it does not hold.
     */
    private Intent playIntent(String playlistId, int track) {
        Intent load = Audio453470_PlaylistManager.newLoadIntent(host.app, "Audio453470_playlist.json");
        return new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track)
                .putExtra(EXTRA + "PLAYLIST_ID", playlistId)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
    }

    @Test
    public void aPlayOfAnotherPlaylistLoadsItFirst() {
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        // While a playlist is still loaded, a play with no playlist held starts preparing at once.
        service.onStartCommand(playIntent(id, 1), 0, 1);
        assertEquals("loaded playlist plays at once", Preparing, service.getState());

        // With both the held and the loaded playlist cleared, the service has to load through the
        // PendingIntent. Turning autoplay off before the run ends in Stopped, and leaving it on
        // ends in Playing.
        for (boolean drop : new boolean[]{true, false}) {
            service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
            service.setPlaylist(null);
            Audio453470_PlaylistManager.setLoadedPlaylist(null);
            service.onStartCommand(playIntent(id, 2), 0, 1);
            if (drop) {
                service.setAutoPlay(false);
            }
            host.run();
            assertEquals(drop ? Stopped : Playing, service.getState());
        }
        assertEquals("Taps", service.getNowPlayingText());
        assertEquals(id, service.getPlaylist().id);
    }

    @Test
    public void aReloadedPlaylistKeepsTheServicesTrack() {
        host.tap(1);
        // The screen is paused and stopped, so only the service keeps the track going.
        host.controller.pause().stop();
        host.run();
        // next moves from track 1 to track 2 before the file is reloaded. The reloaded playlist
        // becomes the service's playlist and keeps index 2.
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        host.app.startService(Audio453470_PlaylistManager.newLoadIntent(host.app, "Audio453470_playlist.json"));
        host.run();
        Playlist loaded = Audio453470_PlaylistManager.getLoadedPlaylist();
        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Taps", service.getNowPlayingText());
    }

    @Test
    public void anExpandedPlaylistKeepsTheServicesTrack() {
        host.tap(1);
        host.controller.pause().stop();
        host.run();
        Playlist held = service.getPlaylist();
        // The loaded playlist is replaced by an empty one with the same id and name. EXPAND fills
        // it from the four resource arrays, and the service adopts it while keeping index 1.
        Audio453470_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(held.id, held.name).build());
        host.app.startService(new Intent(
                "com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.EXPAND", null,
                host.app, Audio453470_PlaylistManager.class)
                .putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453470_track_files)
                .putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453470_track_titles)
                .putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453470_track_descriptions)
                .putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453470_track_types));
        host.run();
        assertNotSame(held, service.getPlaylist());
        assertSame(Audio453470_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void remoteSourcesStreamAndUntitledItemsShowTheirUri() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("radio", "radio");
        // The four parallel arrays hold the URIs, titles, descriptions and types. The second title
        // is empty, so that item shows its URI.
        builder.addTracks(new String[]{"http://127.0.0.1/live", "/sdcard/a.ogg"},
                new String[]{"Live", ""}, new String[]{"", ""}, new String[]{"LIVE_STREAM", "FILE"});
        service.setPlaylist(builder.build());
        for (int track = 0; track < 2; track++) {
            host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra(EXTRA + "TRACK_INDEX", track));
            host.run();
            assertEquals(Playing, service.getState());
            // Only the LIVE_STREAM track, index 0, is reported as streaming.
            assertEquals(track == 0, service.isStreaming());
        }
        assertEquals("/sdcard/a.ogg", service.getNowPlayingText());
    }
}
