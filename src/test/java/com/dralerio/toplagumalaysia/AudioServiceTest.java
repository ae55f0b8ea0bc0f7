/*
 * Drives AudioService through Robolectric with intents like those the activity sends, then checks
 * the state broadcasts, the current item, the position and the playlist the service ends up with.
 * setUp makes every media source a DURATION-ms track and records every local broadcast in received
 * and each STATE_CHANGED state in states. It also answers the cache service bind with a real
 * AudioCacheService binder, then gives the service a three-track playlist. Commands go through
 * send, which calls onStartCommand and then runs the main looper, so posted prepare callbacks have
 * fired before any assertion. trackEnds moves the looper clock on by one track length so that
 * playback completes.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    // The names the activity sends and listens for.
    private static final String NAME = "com.dralerio.toplagumalaysia.";
    /**
     * Length in milliseconds of every source. trackEnds advances the clock by exactly this much,
     * and playsTrack expects getDuration to return it.
     */
    private static final int DURATION = 1000;

    private Application context;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every local broadcast in arrival order. last scans this list for the final match of an
     * action.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Only the STATE extra of each STATE_CHANGED broadcast, so a test can compare the whole
     * sequence: one PLAY gives Preparing, then Playing.
     */
    private final List<String> states = new ArrayList<String>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every data source, asset descriptors included, is a track of DURATION ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach the receiver. A broadcast under any other action is
        // never recorded.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(NAME + "broadcast." + name);
        }
        // Every category an intent carries must also be in the filter, so without this line
        // broadcasts sent with the default category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
                // Among the five listed actions, only STATE_CHANGED ends this way, since
                // NOW_PLAYING_TEXT_CHANGED does not.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(NAME + "extra.STATE"));
                }
            }
        }, filter);
        Intent cache = new Intent(context, AudioCacheService.class);
        // A bind to the cache intent returns the binder of a separately created AudioCacheService,
        // so the bind succeeds without the framework starting that service.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // create runs only onCreate. The START intent is just the one the controller holds, and no
        // command is delivered yet.
        service = Robolectric.buildService(AudioService.class, new Intent(NAME + "audio.action.START")).create().get();
        // Robolectric lists the cache service's bind among the started services.
        shadowOf(context).clearStartedServices();
        playlist = tracks("list", "file", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3");
        service.setPlaylist(playlist);
    }

    /**
     * Files double as titles, descriptions are all null, and every track gets the same type
     * string, for example "file" for the URLs here or "asset" for a bundled file.
     */
    private static Playlist tracks(String id, String type, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, type);
        return new Playlist.PlaylistExpander(id, "Title").addTracks(files, files, new String[files.length], types).build();
    }

    /**
     * A negative trackIndex sends no TRACK_INDEX extra, as PAUSE, NEXT, PREV and STOP need none.
     * Calling onStartCommand directly skips the framework's start path, and idle then runs
     * whatever the service posted.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(NAME + "audio.action." + action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(NAME + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Completion of a DURATION-ms track is scheduled on the main looper's clock, so idling for
     * that long lets it fire.
     */
    private static void trackEnds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * Returns null when no broadcast of that action arrived, which would make a caller's
     * getStringExtra throw.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((NAME + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsTrack() {
        send("PLAY", 1);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Because titles equal file paths, the now-playing text for track 1 is its own file path.
        assertEquals("http://127.0.0.1/b.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(NAME + "extra.NOW_PLAYING_TEXT"));
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void pausesAndResumes() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // A PLAY for the paused track resumes it with a single Playing state and no second
        // Preparing.
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
    }

    @Test
    public void skipsNextAndPrevious() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // From index 1, PREV returns to index 0, and playback continues rather than pausing.
        send("PREV", -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void stops() {
        send("PLAY", 0);
        send("STOP", -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertFalse(service.hasTrack());
        // A stopped service has no track and reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void seeks() {
        send("PLAY", 0);
        // seekTo is called directly rather than by intent. The idle lets the seek complete so that
        // POSITION_CHANGED carries 400.
        service.seekTo(400);
        idle();
        assertEquals(400, service.getPosition());
        assertEquals(400, last("POSITION_CHANGED").getIntExtra(NAME + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void movesOnAtTrackEndAndWrapsWhenRepeatingAll() {
        // The repeat mode is set before PLAY so that completing the last track, index 2, wraps to
        // index 0 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        trackEnds();
        assertEquals(0, playlist.currentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatsOneTrack() {
        // Repeating one track reloads the same item, so a second Preparing and Playing pair
        // follows the first.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        trackEnds();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states);
    }

    @Test
    public void stopsAtTheEndWhenNotRepeating() {
        // Without repeat, completing the last track, index 2, ends playback with a Stopped state
        // and no track.
        send("PLAY", 2);
        trackEnds();
        assertEquals("Stopped", states.get(states.size() - 1));
        assertFalse(service.hasTrack());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        // The play order is shuffled before PLAY. Three completions must each land on a different
        // item, and the third completion stops playback.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send("PLAY", 0);
        Set<AudioItem> played = new HashSet<AudioItem>();
        for (int i = 0; i < 3; i++) {
            played.add(service.getCurrentItem());
            trackEnds();
        }
        assertEquals(3, played.size());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playsAssetsFromThePlaylistFolder() {
        Playlist assets = tracks("assets", "asset", "silence.wav");
        service.setPlaylist(assets);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        send("STOP", -1);
        // With the folder set, the same asset name no longer opens. The second PLAY therefore
        // gives only a Stopped state and an ERROR naming the track, with no Preparing.
        assets.folder = "audio";
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing", "Stopped", "Stopped"), states);
        assertEquals(context.getString(R.string.error_playing_track, "silence.wav"),
            last("ERROR").getStringExtra(NAME + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void reloadedPlaylistKeepsTheCurrentTrack() {
        send("PLAY", 1);
        // These are the same tracks in a new order under the same id. The playing item b.mp3 now
        // sits at index 2, so the service takes the new object and moves the index there.
        Playlist reloaded = tracks("list", "file", "http://127.0.0.1/c.mp3", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        AudioService.onPlaylistLoaded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.currentIndex());
        // A playlist with a different id leaves the held playlist in place.
        AudioService.onPlaylistExpanded(tracks("other", "file", "http://127.0.0.1/d.mp3"));
        idle();
        assertSame(reloaded, service.getPlaylist());
    }

    @Test
    public void playsARequestedPlaylistOnceLoaded() {
        // The PLAY names a playlist id the service does not hold and carries a PendingIntent to
        // load it. The service starts the loader, sends no state, and plays track 1 only once
        // onPlaylistLoaded delivers a playlist with that id.
        Intent intent = new Intent(NAME + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(NAME + "extra.TRACK_INDEX", 1);
        intent.putExtra(NAME + "extra.PLAYLIST_ID", "downloads");
        Intent load = new Intent(context, Audio584376_PlaylistManager.class);
        intent.putExtra(NAME + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());
        assertTrue(states.isEmpty());
        Playlist loaded = tracks("downloads", "file", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
