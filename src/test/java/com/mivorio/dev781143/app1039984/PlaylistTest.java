/*
 * Tests how Playlist moves between tracks. Each test builds a playlist of n tracks with the
 * helper, sets a current index, and then calls advance, previous or shuffle, checking both the
 * boolean returned and the new index. Together the tests cover the three repeat modes, the
 * difference between COMPLETED and MANUAL advances, and shuffling, which must keep the current
 * track where it is and then play each other track once.
 */
package com.mivorio.dev781143.app1039984;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of n asset tracks a0.mp3 ... built as a manager builds one. */
    static Playlist playlist(int n, Playlist.RepeatMode repeatMode) {
        // These are parallel arrays: entry i of each one describes the same track, and addTracks
        // reads them together. For n = 3 they hold a0.mp3, a1.mp3 and a2.mp3, titled Track 0 to
        // Track 2.
        String[] files = new String[n], titles = new String[n], descs = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "a" + i + ".mp3";
            titles[i] = "Track " + i;
            descs[i] = "";
            types[i] = "asset";
        }
        // The repeat mode is set on the builder before build(), so the built playlist carries it
        // from the start.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio620388", "Audio620388/playlist_0");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, titles, descs, types).build();
    }

    @Test
    public void advanceUnderOffStopsAtTheLastTrack() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // With 3 tracks, a COMPLETED advance from index 1 reaches 2 and returns true. At index 2,
        // the last, both reasons return false and the index stays.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void advanceUnderAllTracksWraps() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // The last index, 2, wraps to 0 instead of stopping.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledAllTracksNeverPlaysATrackTwiceInARow() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        // Only the mode is set here and shuffle() is not called; advance must still honour the
        // mode.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // Nine steps is three times the track count, so the loop runs past the end of the order
        // more than once. Every step must still land on an index other than the one before.
        for (int i = 0; i < 9; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void oneTrackRepeatsAtItsEndButMovesOnWhenAsked() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        // Under ONE_TRACK a finished track replays itself, while a MANUAL advance moves on and
        // wraps from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousStaysAtTheFirstUnderOffAndWrapsOtherwise() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // A repeat mode changed on an existing playlist applies to the next previous(), which now
        // wraps from 0 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist playlist = playlist(8, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, the same item must still be current at index 5.
        playlist.shuffle();
        assertTrue(current.matches(playlist.getCurrentItem()));
        assertEquals(5, playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The loop ends when advance returns false under OFF. Set.add returns false on a
        // duplicate, so a repeated track fails the test, and a final size of 8 means every track
        // played exactly once.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }
}
