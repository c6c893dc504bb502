/*
 * Checks the Audio453470 screen under Robolectric: its toolbar, track rows and now-playing texts,
 * the shuffle and repeat indicators and their matching menu items, the share, go-to-track and
 * refresh options, and how playback and service bindings survive leaving and returning. The
 * shuffle and repeat modes are kept in the SharedPreferences file that modes() opens, so a test
 * can preset them before start and read back what a click saved. An indicator counts as on when
 * its colour filter equals the play button's, and its icon is identified by the drawable resource
 * it was created from.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    final AppHost host = new AppHost();

    /**
     * The preference file is named after AudioActivity, not Audio453470. Its keys PLAYLIST_MODE
     * and REPEAT_MODE hold enum names such as SHUFFLE or ONE_TRACK.
     */
    private SharedPreferences modes() {
        return host.app.getSharedPreferences("com.miletia.trumpetsound.trumpetmusic.AudioActivity", 0);
    }

    private static CharSequence text(Audio453470 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    private static boolean tintedAsPlay(Audio453470 screen, int id) {
        return ((ImageButton) screen.findViewById(id)).getColorFilter()
                .equals(((ImageButton) screen.findViewById(R.id.play)).getColorFilter());
    }

    private static int drawableOf(Audio453470 screen, int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Calls onPrepareOptionsMenu first so the checked states match the current modes before the
     * test reads them.
     */
    private static Menu menu(Audio453470 screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithTheTracksAndTheControlsInTheSavedModes() {
        // commit writes the modes synchronously, so they are in place before start reads them.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio453470 screen = host.start();
        assertEquals("Trumpet Music", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // All three default rows are laid out as children; row 1 is Reveille.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Reveille", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals("The morning call", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_description)).getText());
        // No track has been chosen yet, so the title reads "no track" and both times read 0:00.
        assertEquals("no track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(screen, R.id.indicator_repeat));
        assertTrue(tintedAsPlay(screen, R.id.indicator_shuffle));
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shuffleButtonAndMenuSaveTheMode() {
        Audio453470 screen = host.start();
        // Shuffle starts off, so its indicator is not tinted like play.
        assertFalse(tintedAsPlay(screen, R.id.indicator_shuffle));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTrue(tintedAsPlay(screen, R.id.indicator_shuffle));
        // The menu item sets SEQUENTIAL directly. The two clicks after it turn shuffle on and then
        // off again, so the latest toast says it is off.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheMode() {
        Audio453470 screen = host.start();
        // Starting from OFF, each click moves one step along ONE_TRACK, ALL_TRACKS, OFF.
        // ALL_TRACKS and OFF share the same icon and differ only in tint: the indicator is
        // untinted only at OFF (i == 2).
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] saved = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(saved[i], modes().getString("REPEAT_MODE", null));
            assertEquals(icons[i], drawableOf(screen, R.id.indicator_repeat));
            assertEquals(i == 2, !tintedAsPlay(screen, R.id.indicator_repeat));
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackAndRefreshes() throws Exception {
        // One fresh track named Alpha, so the share text can be checked.
        PlaylistManagerTest.writePlaylist(host.app, System.currentTimeMillis(), "a.ogg", "Alpha", "ASSET");
        Audio453470 screen = host.start();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing names Alpha even though, just below, going to the current track reports that
        // there is none.
        assertEquals("Listening to Alpha", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // The item is fetched before the click. Its action view stays expanded while the refresh
        // runs and collapses after host.run. The refresh replaces Alpha with the three expanded
        // tracks and leaves SAVED as the status.
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, PlaylistManagerTest.titles(screen).size());
        assertEquals(PlaylistStatus.SAVED, Audio453470_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void leavingAndComingBackKeepsThePlayingTrack() {
        Audio453470 screen = host.start();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Clicking row 1 starts Reveille. After leaving and returning, the service is still
        // playing, the pause button is shown, the row is activated, and the screen's own
        // preferences hold "Playing" under playerState.
        recycler.getChildAt(1).performClick();
        host.run();
        host.leaveAndReturn();
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getState());
        assertEquals("Reveille", text(screen, R.id.track_title));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(recycler.getChildAt(1).isActivated());
        assertEquals("Playing", screen.getPreferences(0).getString("playerState", null));
    }

    @Test
    public void leavingReleasesTheBindsOfServicesThatDisconnected() {
        // After both services report a disconnect, stopping the screen leaves no bindings, and
        // restarting binds both again.
        host.start();
        host.disconnect(AudioService.class);
        host.disconnect(AudioCacheService.class);
        host.controller.pause().stop();
        host.run();
        assertEquals(0, host.bindings());
        host.controller.restart().resume();
        host.run();
        assertEquals(2, host.bindings());
    }

    @Test
    public void prevAndNextOnlyMoveTheRowWhileTheServiceIsOnAnotherList() {
        Audio453470 screen = host.start();
        AudioService service = host.service(AudioService.class);
        // While the service holds a different playlist, next and prev only move the activated row
        // (from 1 back to 0) and the service stays Stopped.
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "other").build());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertTrue(recycler.getChildAt(1).isActivated());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertTrue(recycler.getChildAt(0).isActivated());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void errorPathsShowAToast() {
        // Before the playlist manager answers, the screen has no playlist.
        Audio453470 screen = Robolectric.buildActivity(Audio453470.class).setup().get();
        // With no playlist yet, next shows the "No playlist" toast.
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());

        screen = host.start();
        // A hand-made menu item that was not opened from a row's long press makes
        // onContextItemSelected report that it could not get the selected item.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }
}
