/*
 * Exercises the playlist manager services by calling onHandleIntent directly on the test thread
 * and capturing the local broadcasts they send. Audio584376_PlaylistManager is addressed through
 * PREFIX for actions and broadcasts and through EXTRA for extras. Audio584373_PlaylistManager is
 * reached only through its own constants, and one receiver listens for both sets. Loads, saves and
 * expansions work on a file in the app's files directory. Tests set the manager's static current
 * playlist as needed, and a held AudioService shows that a newly current playlist reaches the
 * player.
 */
package com.dralerio.toplagumalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    // The names Audio584376 sends and listens for.
    private static final String PREFIX = "com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.";
    /**
     * Unlike PREFIX, the extras carry no Audio584376 part.
     */
    private static final String EXTRA = "com.dralerio.toplagumalaysia.PlaylistManager.extra.";
    /**
     * Relative to context.getFilesDir(), which is where save writes and where the tests reopen the
     * file.
     */
    private static final String FILE = "Audio584376_playlist.json";

    private Application context;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
            // Each broadcast name is registered under both managers' prefixes, so one receiver
            // captures the output of either service.
            filter.addAction(Audio584373_PlaylistManager.ACTION_PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Two tracks, an asset and a remote file with empty descriptions, are enough for load, save
     * and round-trip checks.
     */
    static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Title");
        return expander.addTracks(new String[] {"a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build();
    }

    private Audio584376_PlaylistManager manager() {
        return Robolectric.buildService(Audio584376_PlaylistManager.class).create().get();
    }

    /** A running AudioService that holds the playlist, its cache service bound as on a device. */
    private AudioService audioServiceHolding(Playlist playlist) {
        // This is the same bind setup as in AudioServiceTest. Without it, creating AudioService
        // would have no cache binder to connect to.
        Intent cache = new Intent(context, AudioCacheService.class);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
            Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * Builds an action under PREFIX and puts the file name under EXTRA, matching the mixed naming
     * the manager reads.
     */
    private static Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Clears earlier broadcasts, runs the intent synchronously, then idles the main looper so
     * posted broadcasts arrive. It returns the last broadcast, so an EXPAND that also saves yields
     * PLAYLIST_SAVED, and an empty list throws IndexOutOfBoundsException.
     */
    private Intent handle(Audio584376_PlaylistManager manager, Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    /**
     * Success broadcasts carry no STATUS, so the tests pass null for them.
     */
    private void assertBroadcast(Intent broadcast, String name, String status) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAFreshSavedPlaylistMakesItCurrent() throws Exception {
        new Playlist.PlaylistFile(playlist("saved")).save(context, FILE);
        // 86400000 ms is 24 hours, and a file saved moments ago is well within that age.
        Intent broadcast = handle(manager(), intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertBroadcast(broadcast, "PLAYLIST_LOADED", null);
        assertEquals("saved", Audio584376_PlaylistManager.getCurrentPlaylist().id);
        assertEquals("http://h/b.mp3", Audio584376_PlaylistManager.getCurrentPlaylist().getItemUri(1));
        assertEquals(PlaylistStatus.FRESH, Audio584376_PlaylistManager.readStatus(context));
    }

    @Test
    public void loadOfAStaleOrMissingFileIsNotLoaded() throws Exception {
        Intent load = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        // Before anything is saved there is no file, so the load reports NOT_FOUND rather than an
        // error.
        assertBroadcast(handle(manager(), load), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        new Playlist.PlaylistFile(playlist("saved")).save(context, FILE);
        // Written 25 hours ago.
        Path path = new File(context.getFilesDir(), FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
        // Moving the stored timestamp back by 90000000 ms puts the file one hour past the 86400000
        // ms limit.
        json.put("timestamp", json.getLong("timestamp") - 90000000L);
        Files.write(path, json.toString().getBytes("UTF-8"));
        assertBroadcast(handle(manager(), load), "PLAYLIST_NOT_LOADED", "STALE");
        // A file that can't be read as a playlist fails the load without an exception.
        Files.write(path, "{}".getBytes("UTF-8"));
        assertBroadcast(handle(manager(), load), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // A failed load still clears the loading flag, so a later load is not blocked.
        assertFalse(Audio584376_PlaylistManager.isLoading(context));
        received.clear();
        // The other manager, loading the same unreadable file without a max age, reports the same
        // ERROR_LOADING status under its own extra name.
        Robolectric.buildService(Audio584373_PlaylistManager.class).create().get()
                .onHandleIntent(Audio584373_PlaylistManager.createLoadIntent(context, FILE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(Audio584373_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandReadsTheArraysAndTheM3uThenSaves() throws Exception {
        // As Audio584376.expandPlaylist: an empty playlist with the key, then the array ids.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        // build gives an empty playlist whose id comes from this key, which the expanded playlist
        // keeps.
        builder.key = "Audio584376/playlist_1";
        Playlist empty = builder.build();
        Audio584376_PlaylistManager.setCurrentPlaylist(empty);
        // The service holds the empty object, so the assertSame below shows that expansion handed
        // the new playlist to the player.
        AudioService audioService = audioServiceHolding(empty);
        Intent expand = intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio584376_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio584376_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio584376_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio584376_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertBroadcast(handle(manager(), expand), "PLAYLIST_SAVED", null);
        // The first broadcast is EXPANDED and the last is SAVED, so saving happens after
        // expansion.
        assertBroadcast(received.get(0), "PLAYLIST_EXPANDED", null);

        Playlist expanded = Audio584376_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio584376/playlist_1", expanded.id);
        // Five items, where the last one comes from an M3U entry rather than directly from the
        // arrays.
        assertEquals(5, expanded.size());
        assertSame(expanded, audioService.getPlaylist());
        assertEquals(AudioItem.Source.ASSET, expanded.getItem(0).source);
        // The track type strings decide each source: here an asset, a live stream and, from the
        // M3U, a remote file.
        assertEquals(AudioItem.Source.LIVE_STREAM, expanded.getItem(2).source);
        AudioItem fromM3u = expanded.getItem(4);
        assertEquals("http://example.com/audio/track-b.mp3", fromM3u.uri);
        assertEquals("Placeholder Track B", fromM3u.title);
        assertEquals(AudioItem.Source.REMOTE_FILE, fromM3u.source);
        assertTrue(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio584376_PlaylistManager.setCurrentPlaylist(playlist("current"));
        assertBroadcast(handle(manager(), intent("SAVE", FILE)), "PLAYLIST_SAVED", null);
        // Reading back through PlaylistFile shows that SAVE wrote the playlist that was current,
        // not a new one.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertEquals("current", file.toPlaylist(context).id);
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A named pipe holds the load open until the test has sent CANCEL.
        File pipe = new File(context.getFilesDir(), FILE);
        // mkfifo needs the files directory to exist. A non-zero exit fails the test before any
        // load starts.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        final Audio584376_PlaylistManager manager = manager();
        // Opening a FIFO for reading blocks until a writer opens it, so the load runs on its own
        // thread while the test writes.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(intent("LOAD", FILE));
            }
        });
        worker.start();
        FileOutputStream out = new FileOutputStream(pipe);
        // This is only the start of a JSON object, so the reader waits for more input.
        out.write("{\"timestamp\": 1, ".getBytes("UTF-8"));
        out.flush();
        // CANCEL arrives through onStartCommand on the test thread while onHandleIntent is still
        // busy on the worker.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        // Closing the pipe gives the reader end of file, so the blocked load can return.
        out.close();
        // The bounded join keeps a stuck load from hanging the run. The pipe is then removed so it
        // does not linger in the files directory.
        worker.join(10000);
        pipe.delete();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the cancelled load to report CANCELLED_LOADING rather than a parse
        // failure.
        assertBroadcast(received.get(0), "ERROR", "CANCELLED_LOADING");
    }

    @Test
    public void anEmptyFilenameIsAnError() {
        // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertBroadcast(handle(manager(), intent("LOAD", "")), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // EXPAND has no current playlist to fill in, so it fails with ERROR_EXPANDING.
        Audio584376_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(handle(manager(), intent("EXPAND", FILE)), "ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void audio584373ManagerWorksThroughItsOwnNames() throws Exception {
        // The same save, load and expand-and-save steps run through Audio584373's own constants,
        // and all five broadcasts are checked in order at the end.
        Audio584373_PlaylistManager manager =
                Robolectric.buildService(Audio584373_PlaylistManager.class).create().get();
        Audio584373_PlaylistManager.setCurrentPlaylist(playlist("other"));
        // The service holds a separate "other" object, so assertSame proves the current playlist
        // was handed over, not merely equal.
        AudioService audioService = audioServiceHolding(playlist("other"));
        manager.onHandleIntent(new Intent(Audio584373_PlaylistManager.ACTION_SAVE)
                .putExtra(Audio584373_PlaylistManager.EXTRA_FILENAME, "other.json"));
        manager.onHandleIntent(Audio584373_PlaylistManager.createLoadIntent(context, "other.json"));
        manager.onHandleIntent(new Intent(Audio584373_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio584373_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio584376_track_files)
                .putExtra(Audio584373_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio584376_track_titles)
                .putExtra(Audio584373_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio584376_track_descriptions)
                .putExtra(Audio584373_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio584376_track_types)
                .putExtra(Audio584373_PlaylistManager.EXTRA_FILENAME, "other.json")
                .putExtra(Audio584373_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Audio584373_PlaylistManager.getCurrentPlaylist(), audioService.getPlaylist());
        // A CANCEL sent while no load runs still makes the next load end with CANCELLED_LOADING,
        // which is the fifth broadcast.
        manager.onStartCommand(new Intent(Audio584373_PlaylistManager.ACTION_CANCEL), 0, 2);
        manager.onHandleIntent(Audio584373_PlaylistManager.createLoadIntent(context, "other.json"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Audio584373_PlaylistManager.BROADCAST_PLAYLIST_SAVED, received.get(0).getAction());
        assertEquals(Audio584373_PlaylistManager.BROADCAST_PLAYLIST_LOADED, received.get(1).getAction());
        assertEquals(Audio584373_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, received.get(2).getAction());
        assertEquals(Audio584373_PlaylistManager.BROADCAST_PLAYLIST_SAVED, received.get(3).getAction());
        assertEquals(Audio584373_PlaylistManager.BROADCAST_ERROR, received.get(4).getAction());
        assertEquals("CANCELLED_LOADING", received.get(4).getStringExtra(Audio584373_PlaylistManager.EXTRA_STATUS));
        String saved = new String(Files.readAllBytes(new File(context.getFilesDir(), "other.json").toPath()), "UTF-8");
        assertTrue(saved.contains("Placeholder Track B"));
        // The id survives loading and expanding, so expansion filled in the existing playlist.
        assertEquals("other", Audio584373_PlaylistManager.getCurrentPlaylist().id);
    }
}
