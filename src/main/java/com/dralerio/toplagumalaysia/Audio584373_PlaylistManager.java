/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the Intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static getStatus and is...
 * helpers can query progress from any component without the service. A loaded or expanded playlist
 * is kept in a static field that outlives the service instance and is the input for later expand
 * and save requests, so a load must succeed first. Cancel requests are caught in onStartCommand on
 * the main thread, where they raise a volatile flag and stop the active loader or expander while
 * the worker is still busy.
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

public class Audio584373_PlaylistManager extends IntentService {

    // Actions...
    public final static String ACTION_PREFIX = "com.sampledev.toplagumalaysia.Audio584373.PlaylistManager.";
    /**
     * Action strings are matched with equals in onHandleIntent and onStartCommand; ACTION_CANCEL
     * is acted on only in onStartCommand.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts...
    public final static String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell why a load produced no
     * playlist.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for missing input, cancellation and expand or save failures; its status extra holds
     * whatever status was set just before it was sent.
     */
    public final static String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Parameters...
    public final static String EXTRA_PREFIX = "com.sampledev.toplagumalaysia.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read with a one-day default in onHandleIntent, so leaving it out gives a 24-hour freshness
     * limit, while an explicit 0 turns the check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four resource id extras name string-array resources read by the expander; a missing one
     * defaults to 0, so callers must set all four.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; the save then writes to that
     * filename.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name() string for receivers of the not-loaded and error broadcasts.
     */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // The current playlist...
    private static Playlist currentPlaylist;

    // Object that loads or saves the playlist...
    private volatile Playlist.PlaylistFile playlistLoader;

    // Object that expands the playlist...
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current status of Audio584373_PlaylistManager...
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Indicates whether expanding or loading the playlist has been cancelled...
    private volatile boolean cancelled;

    // Broadcast manager...
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio584373_PlaylistManager() {
        super("Audio584373_PlaylistManager");
    }

    // Returns an Intent instance that will cause the Audio584373_PlaylistManager to load the
    // specified playlist file...
    static Intent createLoadIntent(Context context, String path) {
        // Explicit intent, so it can only be delivered to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio584373_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // A zero max age skips the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Load the playlist from the specified path...
    private Playlist loadPlaylist(String path, long maxAgeMilliSeconds) {
        // Stays null unless the file loads, is fresh and converts; the caller treats null as not
        // loaded and reads the reason from the status field.
        Playlist content = null;

        // Create the playlist loader...
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {

            // Try and load the list of tracks...
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // its age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                playlistLoader.load(this, path);
                // A cancelled load leaves the status unchanged (LOADING) and returns null; a
                // failed one that throws nothing is ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // If successful, determine if it is still fresh...
                    long ageMilliSeconds = currentTimeMilliSecs - playlistLoader.timestamp;
                    // Example: a max age of 86,400,000 ms (one day) and a file 90,000,000 ms old
                    // gives STALE with null content. A negative age, meaning a timestamp in the
                    // future, is also stale.
                    if (maxAgeMilliSeconds > 0 &&
                            (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        // Build the playlist from the loaded file...
                        content = playlistLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // the load and makes it current.
                        AudioService.onPlaylistLoaded(content);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error; the broadcast itself is sent by onHandleIntent.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return content;
    }

    // Returns the current status of the playlist's load, expansion, or save...
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status rather than the service field, so it works from any context
        // even when the service is not running; it shows the last step of the last request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.sampledev.toplagumalaysia.Audio584373.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // saveStatusPref stores name(), which valueOf maps back to the same constant.
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    // Get the common prefix for Audio584373_PlaylistManager action Intents...
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Indicate that this is the current playlist...
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist survives this service instance being destroyed and is what the
        // next expand or save request works on.
        currentPlaylist = playlist;
    }

    // Save the playlist to the specified path...
    private void savePlaylist(Playlist playlist, String path) {
        boolean playlistSaved = false;
        boolean failed = false;

        // A missing playlist or a null or empty path fails at once without touching any file and
        // is reported as ERROR_SAVING with the given path.
        if (playlist == null || path == null || "".equals(path)) {
            failed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field that onDestroy checks; the SAVING status set just
            // before keeps onDestroy from cancelling the save.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, path);
                playlistSaved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An IOException leaves playlistSaved false, so it takes the same ERROR_SAVING path as
            // bad input.
            if (playlistSaved)
                setStatus(PlaylistStatus.SAVED);
            else
                failed = true;
        }
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set before broadcastError because the broadcast copies the status
            // field.
            broadcastError(path, null);
        }
        if (playlistSaved)
            broadcastPlaylistSaved(path);
    }

    // Set the current status of the playlist...
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts and onDestroy; the preference serves the
        // static query helpers.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    // Broadcast the BROADCAST_PLAYLIST_SAVED Intent...
    private void broadcastPlaylistSaved(String path) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);

        broadcastManager.sendBroadcast(intent);
    }

    // Save the specified status in shared preferences...
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.sampledev.toplagumalaysia.Audio584373.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcast the BROADCAST_ERROR Intent...
    private void broadcastError(String path, String id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the field's current value, so each caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (path != null)
            intent.putExtra(EXTRA_FILENAME, path);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }

    // Returns the current playlist...
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns true if the playlist is currently being expanded...
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the playlist is currently being loaded or expanded...
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // These answers are only as current as the last setStatus call, which may come from an
        // earlier request.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the playlist is currently being saved or expanded...
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is set up before any intent is handled, because every report goes
        // through it.
        super.onCreate();

        // Get a broadcast manager...
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stopping the service, including through stopSelf on cancel, stops a pending or running load
     * but not a save, while the expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel the load or expansion of the playlist...
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Process Intents asynchronously...
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String path;
        if (intent != null) {

            // ACTION_LOAD...
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Load it...
                setStatus(PlaylistStatus.LOADING);
                path = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING through the error
                // broadcast, and the loader is never created.
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                playlist = loadPlaylist(path, maxAgeMillis);

                // If the loading or expanding of the playlist was cancelled, report
                // that instead of the result...
                boolean cancel = cancelled;
                // A cancel is seen in three ways: the flag from onStartCommand, the loader
                // reporting cancelled, or an expander left over from an earlier expand in this
                // instance reporting cancelled.
                if (!cancel) {
                    if (playlistLoader != null) {
                        if (playlistLoader.isCancelled())
                            cancel = true;
                    }
                }
                if (!cancel && playlistExpander != null) {
                    if (playlistExpander.isCancelled())
                        cancel = true;
                }
                if (cancel) {
                    // Let everyone know that loading was cancelled...
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // A cancel is reported through the error broadcast with CANCELLED_LOADING, not
                    // through BROADCAST_PLAYLIST_NOT_LOADED.
                    broadcastError(path, null);
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        // Let everyone know that the playlist could not be loaded...
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, path);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // If the playlist was loaded successfully, notify everyone and make
                        // it current...
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, path);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // ACTION_EXPAND...
            else if (ACTION_EXPAND.equals(action)) {

                // Expand it...
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String[] filesArray = null;
                    String[] titlesArray = null;
                    String[] descriptionsArray = null;
                    String[] trackTypesArray = null;
                    boolean saveAfterExpanding = false;

                    String id = current.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    path = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // path; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(path)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    playlist = null;
                    // A cancel flagged before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else {

                        // Expand the current playlist in-memory...
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from the current playlist's id and title, and
                            // the other metadata is copied before tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                filesArray = res.getStringArray(filesId);
                                titlesArray = res.getStringArray(titlesId);
                                descriptionsArray = res.getStringArray(descriptionsId);
                                trackTypesArray = res.getStringArray(trackTypesId);
                                playlistExpander.description = current.description;
                                playlistExpander.artwork = current.artwork;
                                playlistExpander.author = current.author;
                                playlistExpander.category = current.category;
                                playlist = playlistExpander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Relies on the status field set in the cancel branch above; this empty branch
                    // keeps the checks below from reporting a second time.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel that came before expanding was reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        // A null result here means resources were unavailable or the expander
                        // produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast and before the optional save, which
                        // writes this expanded playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // savePlaylist sends its own saved or error broadcast after the expanded
                        // one.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, path);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a path nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // ACTION_SAVE...
            else if (ACTION_SAVE.equals(action)) {

                // Save the current playlist to the specified file...
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // ACTION_CANCEL...
            else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand
            }
        }
    }

    // Handle according to the intent.  If the intent is "ACTION_CANCEL", the current action is cancelled...
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives and before it is queued, so a cancel
        // reaches the loader or expander while the worker thread is still busy with an earlier
        // intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A volatile flag read by the worker thread. Nothing here resets it, so once it is
                // set every later load or expand in this instance reports cancelled.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf ends the service, and onDestroy then cancels any work still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
