/*
 * Checks Playlist on its own: how advance and previous move the current index under each repeat
 * and shuffle mode. It also checks that saving through PlaylistFile and loading back keeps tracks,
 * settings and the position in the play order. threeTracks gives two file tracks and one stream
 * track, and the stream type comes back as LIVE_STREAM.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("id", "Title").addTracks(
                new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"file", "file", "stream"}).build();
    }

    @Test
    public void sequentialAdvanceFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrent(2);
        // With the default repeat mode, advancing from the last index 2 returns false and leaves
        // the index at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK on completion counts as a move but stays on index 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a manual advance from 2 to 0, and previous wraps from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void shuffledAdvancePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks();
        playlist.setCurrent(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // setCurrent(1) comes before shuffle, so the shuffled order starts with track 1.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.currentIndex());
        // advance returns false after the third track, which ends the loop with every index
        // visited once.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.currentIndex());
        }
        assertEquals(3, played.size());
        // Back to the start of the play order, where the shuffle put the current track.
        assertTrue(playlist.previous() && playlist.previous());
        // At the start of the play order, previous returns false rather than wrapping, since no
        // repeat mode is set.
        assertFalse(playlist.previous());
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void jsonRoundTripKeepsThePlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.folder = "audio";
        playlist.getItem(0).artist = "Artist";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling and then advancing puts the saved state past the start of a shuffled order.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        new Playlist.PlaylistFile(playlist).save(context, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round.json");
        Playlist loaded = file.toPlaylist(context);
        // save stamps the file with a positive timestamp.
        assertTrue(file.timestamp > 0);
        assertTrue(loaded.isSamePlaylist(playlist) && loaded.hasSameTracks(playlist));
        assertEquals("audio", loaded.folder);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals(AudioItem.Source.LIVE_STREAM, loaded.getItem(2).source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.currentIndex(), loaded.currentIndex());
        // After one more advance, both playlists reach the same index, which shows the shuffled
        // order itself survived the round trip.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        loaded.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(playlist.currentIndex(), loaded.currentIndex());
    }
}
