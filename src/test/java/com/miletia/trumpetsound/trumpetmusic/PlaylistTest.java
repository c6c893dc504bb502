/*
 * Checks Playlist navigation on lists made by PlaylistBuilder. next and previous return the new
 * current index, or -1 when there is no track to move to. The result depends on RepeatMode, on
 * ShuffleMode through shuffleOrder, and on whether the move is AUTOMATIC or MANUAL. The helper
 * passes the same strings a, b and c as the first three arrays, with one track each of the types
 * ASSET, FILE and URL.
 */
package com.miletia.trumpetsound.trumpetmusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        String[] three = {"a", "b", "c"};
        return builder.addTracks(three, three, three, new String[]{"ASSET", "FILE", "URL"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Under OFF, next from the last track returns -1 and leaves the index at 2; previous from
        // the first track also returns -1.
        off.setCurrentIndex(2);
        assertEquals(-1, off.next(Playlist.AddReason.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        assertEquals(0, all.next(Playlist.AddReason.AUTOMATIC));
        assertEquals(2, all.previous());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // Under ONE_TRACK an AUTOMATIC move stays on track 1, while a MANUAL move goes on to 2. A
        // further MANUAL move from the end returns -1, so ONE_TRACK does not wrap.
        assertEquals(1, one.next(Playlist.AddReason.AUTOMATIC));
        assertEquals(2, one.next(Playlist.AddReason.MANUAL));
        assertEquals(-1, one.next(Playlist.AddReason.MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist shuffled = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        assertEquals(3, shuffled.shuffleOrder.size());
        // A fixed order makes the steps predictable. Track 2 sits at position 0, so next gives 0,
        // then 1, then wraps to 2. previous from position 0 wraps to the last entry, 1.
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        shuffled.setCurrentIndex(2);
        assertEquals(0, shuffled.next(Playlist.AddReason.MANUAL));
        assertEquals(1, shuffled.next(Playlist.AddReason.MANUAL));
        assertEquals(2, shuffled.next(Playlist.AddReason.MANUAL));
        assertEquals(1, shuffled.previous());
    }

    @Test
    public void unequalArraysGiveNoItems() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // The arrays have lengths 2, 1, 2 and 2. The builder still ends in DONE but adds no
        // tracks, so the playlist is empty, has no current item, and next returns -1.
        builder.addTracks(new String[]{"a", "b"}, new String[]{"A"}, new String[]{"", ""}, new String[]{"URL", "URL"});
        assertEquals(Playlist.PlaylistBuilder.BuildState.DONE, builder.state);
        Playlist playlist = builder.build();
        assertEquals(0, playlist.size());
        assertNull(playlist.getCurrentItem());
        assertEquals(-1, playlist.next(Playlist.AddReason.MANUAL));
    }
}
