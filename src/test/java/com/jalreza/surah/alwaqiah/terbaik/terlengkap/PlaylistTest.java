/*
 * Builds the app's playlist from its four track arrays and checks how moving between tracks
 * follows the repeat and shuffle modes. appPlaylist is also used by the playlist manager tests as
 * the playlist to save and to compare a loaded one against.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** The app's playlist as the audio screen builds it from the track arrays. */
    static Playlist appPlaylist() {
        final android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // The folder expected below, Audio425823, matches the first segment of this path.
        builder.path = "Audio425823/playlist_8";
        builder.ownerClassName = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823";
        return builder.addTracks(res.getStringArray(R.array.Audio425823_track_files), res.getStringArray(R.array.Audio425823_track_titles),
                res.getStringArray(R.array.Audio425823_track_descriptions), res.getStringArray(R.array.Audio425823_track_types)).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = appPlaylist();
        assertEquals("Audio425823", playlist.folder);
        // Index 3 is the last of the 4 tracks.
        playlist.setCurrentIndex(3);

        // With the repeat mode as built, finishing the last track moves nowhere: false, and the
        // index stays 3.
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats a finished track in place, but a manual next from the last track still
        // fails.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps: finishing index 3 goes to 0, and previous from 0 goes back to 3.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());

        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous from the first track fails and stays at 0.
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndIsFollowed() {
        final Playlist playlist = appPlaylist();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The play order must begin at the current track, 2, and hold each of the 4 indexes once.
        playlist.shuffle();
        final List<Integer> order = new ArrayList<>(playlist.playOrder);
        assertEquals(Integer.valueOf(2), order.get(0));
        final List<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3), sorted);

        for (int i = 1; i < 4; i++) {
            // Each manual next steps to the following entry of the shuffled order rather than the
            // following index.
            assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
            assertEquals(order.get(i).intValue(), playlist.getCurrentIndex());
        }
        // At the end of the shuffled order a finished track does not wrap, and previous steps back
        // one entry in that order, to order[2].
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertTrue(playlist.moveToPrevious());
        assertEquals(order.get(2).intValue(), playlist.getCurrentIndex());
    }
}
