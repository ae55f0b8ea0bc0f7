/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks read from string-array resources, and saves a playlist back to a
 * file. Requests arrive as intents whose actions are built from getPrefix(), and onHandleIntent
 * handles them one at a time, reporting each outcome as a local broadcast with a status and a
 * filename or playlist id. Each setStatus call stores the status in the field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. A successful load or expand replaces the static currentPlaylist, which later EXPAND and
 * SAVE requests act on. A CANCEL intent takes effect at once in onStartCommand by flagging the
 * volatile objects the worker polls.
 */
package com.dralerio.toplagumalaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584376_PlaylistManager extends IntentService  {


    /**
     * Set by expand before tracks are added, so onStartCommand and onDestroy, which run on the
     * main thread, can cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced by each load or save; volatile because the main thread reads it to set its cancel
     * mode while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL intent and never cleared on this instance, so every LOAD or EXPAND
     * handled after it reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name,
     * so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with the static getter and
     * setter used by other components.
     */
    private static Playlist currentPlaylist;


    public Audio584376_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio584376_PlaylistManager");
    }

    static Intent createLoadIntent(Context baseContext, String playlistFile) {
        Intent intent = new Intent(getPrefix()
                + "action.LOAD", null, baseContext, Audio584376_PlaylistManager.class);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME", playlistFile);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets one day.
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read returns without setting a status; onHandleIntent detects
                // cancellation through playlistFile.isCancelled(). A failed read is ERROR_LOADING.
                if (playlistFile.isCancelled()) {
                    return null;
                }
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with maxAge at one day (86,400,000 ms) and a file stamped two days
                // earlier, age is 172,800,000, which exceeds maxAge, so the result is STALE; a
                // timestamp in the future gives a negative age and is STALE as well.
                long age = currentTime - playlistFile.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only this path sets FRESH and passes the playlist to AudioService; every other
                // path returns null with a status set, or leaves the status at LOADING when
                // cancelled.
                result = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.example.toplagumalaysia.Audio584376.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            // The stored value has to be the name of a PlaylistStatus constant, because valueOf
            // throws on any other string.
            String statusValue = preferences.getString("STATUS", status.name());
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFile) {
        // An empty or missing filename or a null playlist is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null)
                return;
            try {
                // The target is the filename argument; the field of the same name now holds the
                // file object built from the playlist.
                this.playlistFile.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFile);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFile, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Both writes happen together, so the in-memory field and the status seen by readStatus
        // stay in step.
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.example.toplagumalaysia.Audio584376.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so by the time a broadcast follows, a receiver
                // calling readStatus sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper baseContext) {
        // This reads the persisted status, so it reflects the last status written by any instance
        // rather than whether a worker is running now.
        return readStatus(baseContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper baseContext) {
        PlaylistStatus status = readStatus(baseContext);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper baseContext) {
        PlaylistStatus status = readStatus(baseContext);
        // EXPANDING also counts here, matching the EXPAND path, which can save straight after
        // expanding when SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file object is only flagged when the status is not SAVING, and only if it still has
        // work running or pending.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((Audio584376_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the
                // request as started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME");
                // If MAX_AGE is missing, it defaults to one day.
                long maxAge = intent.getLongExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist result = null;
                // With no filename, loadPlaylist is skipped and ERROR_LOADING goes out on the
                // error broadcast.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    result = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked before the result, so a cancel from onStartCommand
                    // wins even if a playlist was built.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (result != null) {
                        broadcastLoaded(playlistFilename, result);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((Audio584376_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied once, so a broadcast that replaces currentPlaylist
                // mid-request does not change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the extra is true, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(playlistFilename)
                            && intent.getBooleanExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist result;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        result = null;
                    } else {
                        result = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // Status can only be CANCELLED_EXPANDING here if the branch just above set it,
                    // since expand never changes the status.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before expanding was reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and the save, if
                        // requested, comes last, so a save failure still follows a reported
                        // expansion.
                        AudioService.onPlaylistExpanded(result);
                        broadcastExpanded(result);
                        if (savePlaylist) {
                            savePlaylist(result, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio584376_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ((Audio584376_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void broadcastLoaded(String playlistFilename, Playlist result) {
        if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the playlist that later EXPAND and SAVE requests use.
            currentPlaylist = result;
            broadcast.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.FILENAME", playlistFilename);
            broadcast.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.PLAYLIST_ID", result.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources resources = getResources();
        if (resources != null) {
            // The new expander is stored in the field before any resource is read, so a cancel
            // arriving during the reads or addTracks can reach it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Only these metadata fields are copied onto the expander; the tracks come
                // entirely from the four resource arrays.
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.author = playlist.author;
                expander.artwork = playlist.artwork;
                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return result;
    }

    private void broadcastExpanded(Playlist result) {
        if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the current one, so a later SAVE writes the expanded
            // version.
            currentPlaylist = result;
            broadcast.putExtra("com.example.toplagumalaysia.PlaylistManager.extra.PLAYLIST_ID", result.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy with an
            // earlier intent, so this is the only place a cancel can reach work in progress.
            if ((Audio584376_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) { playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL; }
                if (expander != null) { expander.cancel(); }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
