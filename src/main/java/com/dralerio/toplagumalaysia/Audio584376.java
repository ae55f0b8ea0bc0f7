/*
 * Runs one screen of the app: a scrolling track list, playback controls and a per-track context
 * menu, acting as the front end for a bound audio playback service, a bound audio cache service
 * and a playlist manager service. The playlist is either built at once from the Audio584376
 * string-array resources, or loaded, expanded and saved through the playlist manager, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. Controls send action intents
 * to the playback service, which reports back through AudioServiceReceiver. The three receivers
 * and both service bindings are set up in onStart and released in onStop. Ringtone, notification
 * and alarm choices pass through a write-settings check and a storage-permission request before
 * SetRingtoneService is started. A managed progress dialog runs a track-info lookup whose result
 * fills a second managed dialog.
 */
package com.dralerio.toplagumalaysia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so list rows report a list position straight back
 * into onItemClick and onCreateContextMenu.
 */
public class Audio584376
    extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnContextMenuListener
{

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent is available for this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved: onCreate fills it from ColorNames.getAccent, and both share paths
     * pass it to ColorNames.getName to build fallback text when no track text is available.
     */
    int accentColor = -1;

    /**
     * Root of the inflated track-info dialog layout; set once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState for the fields and the scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description, saved while the dialog is open and
     * applied again by a posted scrollTo; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what the info dialog displays; they survive recreation through
     * the saved-state bundle so onPrepareDialog can refill a restored dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up: set when the user picks Track info, cleared by
     * showTrackInfo, updateAudioItem, cancellation or onDestroy. Saved as "GettingTrackInfo";
     * finding it on restore makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup started by onPrepareDialog; cancelled with interruption in onDestroy and when
     * the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * The stream URI that isNewHtml treats as not worth looking up again; volatile, so a value
     * written from any thread is seen by the main-thread check. Saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track resources must go through the playlist
     * manager; then the playlist arrives by broadcast, is saved in onStop and reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next moment both a playlist and the playback service are present starts track
     * 0; onCreate clears it and it is cleared again once acted on.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance, that is during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should appear once the options menu exists:
     * showRefreshAction sets it when there is no menu item yet, and onCreateOptionsMenu acts on
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown; cleared by the dialog's OK button or
     * cancel, and saved so a recreated activity shows it again.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It can be replaced by the playlist manager's result or by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager currentLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Key set on every PlaylistExpander built here, both for direct builds and for the template
     * handed to the playlist manager.
     */
    private static final String PLAYLIST_KEY = "Audio584376/playlist_1";

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing;
     * refreshPlaybackUi compares it with the no-track string and it is saved across recreation.
     */
    private String statusText;
    /**
     * Context-menu group ids: onContextItemSelected switches on the group id, while the item id
     * carries the list position. Groups 11 to 19 are used as plain numbers.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * These codes double as the command carried in pendingPermissionRequest and as the request
     * code of the storage permission request, so onRequestPermissionsResult can tell which sound
     * to set.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    /**
     * Both pending values use -1 for nothing pending; they carry a command and a list position
     * across the settings screen, the rationale dialog and the permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated mode changes replace the text shown instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values for the controls; applyToolbarColors replaces both before the
     * indicators read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Each receiver field is non-null only while registered: onStart registers and assigns, onStop
     * unregisters and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside the app's process, so only the app's own services reach these
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set once the connection arrives; bindingInProgress covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindingInProgress = false;
    /**
     * Cache reconciliation started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Switches for the context-menu and options-menu entries; each is true here, and each handler
     * checks its flag again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareEnabled = true;

    private int toolbarColor;

    /**
     * Next visibility the blink runnable applies to the current-time view; flipped on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it from
     * lookup callbacks runs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * List position from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
     * once the service and the playlist are both present, then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set the main content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event": "Audio" lowercased is "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared parentChecker, asked with the key "material".
        return parentChecker.isAvailable(this, "material");
    }

    /**
     * A color of -1 means no toolbar swatch, so the controls keep their background; the accent
     * value is still passed on, and -1 there makes applyToolbarColors use the theme's primary
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * Order matters: super.onCreate sets the content view, so the controls, list and buttons
     * looked up here exist only after it. Saved state is read before the playlist path is chosen,
     * because that choice depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Held for the whole lifetime; onStart and onStop register and unregister the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584376_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id declared in its own layout. Later lookups of
            // R.id.music_controls then depend on that layout.
            controls.setInflatedId(View.NO_ID);
            // Inflating replaces the stub in the hierarchy; if nothing comes back the stub is
            // hidden so it takes no space.
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here so updatePlayPauseButtons can switch their visibility later
        // without looking them up again.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is laid out vertically by a LinearLayoutManager; setHasFixedSize tells
        // RecyclerView that content changes do not alter its own size, so it skips relayout of
        // itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value carried in the field is kept.
        if (accentColor == -1) {
            accentColor = ColorNames.getAccent(this);
        }

        // Becomes true when the saved state shows a track-info lookup was in progress, which
        // forces the playlist to be reloaded fresh.
        boolean retainedInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the keys written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retainedInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text also pushes it to the title view so the controls show the
            // last message at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read on every creation, including after rotation, since the intent is the same one.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared so that a recreated activity does not start track 0 on its own.
        pendingRefresh = false;

        // When the playlist manager is already loading, a broadcast from that load will deliver
        // the playlist, so no new work starts here.
        if (!Audio584376_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio584376_track_types,
                R.array.Audio584376_track_files
            );

            // Expandable playlists are loaded from the saved file: the max age is 0 when a
            // track-info dialog or lookup is being restored, otherwise one day
            // (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). The refresh menu item is kept for them.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || retainedInstance) {
                    maxAge = 0;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.withResources(
                    this,
                    R.array.Audio584376_track_files,
                    R.array.Audio584376_track_titles,
                    R.array.Audio584376_track_descriptions,
                    R.array.Audio584376_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out here; after recreation both flags
            // were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio584376_track_types,
                    R.array.Audio584376_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the refresh item shows its progress again.
            if (Audio584376_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The default display's current rotation is kept in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the control tints come from the toolbar theme's primary color until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Each run flips the current-time view between visible and invisible, giving a blinking time
     * while playback is paused. BlinkController schedules the runs; stopStatusBlink stops it and
     * leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Delayed ad loading loads the banner into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags that this teardown is a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate restores is written here. The dialog's scroll offset is written only
     * while the info dialog is showing, so a restore without it falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view so the reopened dialog lands where the user
        // left it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists react to a return from the stopped state, according to the
     * playlist manager's status: EXPANDED triggers a fresh expansion, SAVED a load with a one-day
     * max age, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio584376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, then redraws the
     * controls from the current service state. Each step is guarded, so a repeated onStart does
     * not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter;

        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags guard against a second bind while one is outstanding. onStop lets the bind
        // go whether or not the connection has arrived.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.dralerio.toplagumalaysia.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent; bindService with BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.dralerio.toplagumalaysia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded only by cacheServiceBound, which is set in onServiceConnected; a second onStart
        // before that callback would bind again.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback service's state, text, position, track and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless the service plays this screen's
        // playlist.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dralerio.toplagumalaysia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of setting a ringtone come back as two actions from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dralerio.toplagumalaysia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dralerio.toplagumalaysia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Covers every playlist-manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is held at this point; onServiceConnected calls it again
        // once the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is already running, cancels
     * cache reconciliation, unbinds both services, unregisters the receivers, and hides the
     * refresh progress.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The playlist is handed over for saving here, so playback position and order survive
        // until the next load in onRestart or onCreate.
        if (playlistExpandable &&
            !Audio584376_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) lets CacheSyncTask stop between items, since its loops check isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An outstanding bind is undone too, so a connection that arrives after the screen stops
        // cannot keep the service bound.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes the next refreshPlaybackUi take the title from the
        // service again; clearing the seek bar ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and playlist state so restoreListPosition can return to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The pending lookup is cancelled and the item dropped so a late result does not touch a
     * finished activity; the service reference is released last.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On connect: adopt the service, redraw the controls, start blinking if this playlist is
     * paused, reconcile playlists, run any pending autoplay, and update the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceReference and may be null; each
            // use below checks for null.
            audioService = (AudioService) ((LocalBinder)binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null &&
                isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // An empty service is given this screen's playlist; if the service already holds the
            // same playlist, the screen adopts the service's instance so the list reflects its
            // current track and state.
            Playlist otherPlaylist;
            if (playlist != null && audioService != null) {
                otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null ||
                    otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoplay(false);
                }
                else if (playlist.isSamePlaylist(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoplay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                // A launch-requested track takes priority over pendingRefresh; both are consumed
                // here and run only when a playlist and the service are both present.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are refreshed after the service connects because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to the shared "audio_cache.dat" file, merges this
     * screen's own cache file into it, then CacheSyncTask checks every playlist item against the
     * cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio584376_cache.dat");
            // The task keeps a reference to this activity and reads its playlist and service
            // fields from its background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio584376.this;
            cacheTask.execute();
        }

        // Only the bound flag and currentLoader are cleared; the service reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            currentLoader = null;
        }
    };

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index; pause
     * and stop send the matching service actions. Previous and next go to the service when it
     * plays this playlist, otherwise they only move this playlist's current track and redraw the
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(
                    audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass()
                );
                int trackIndex = 0;
                if (playlist != null) {
                    // With no playlist, playback is requested from track 0.
                    trackIndex = playlist.currentIndex();
                }
                intent.putExtra("com.dralerio.toplagumalaysia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dralerio.toplagumalaysia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop do nothing before the service is bound.
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getActionPause(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getActionStop(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getActionPrev(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                // Moving locally does not start playback; it only changes which row the list marks
                // as current.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getActionNext(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(
                    Playlist.AdvanceReason.MANUAL
                );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes; setPlaylistMode persists the
            // choice and shows the toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every item added uses the list position as its item id, so onContextItemSelected can find
     * the track; the group id says which action was chosen.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Out-of-range positions produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The Track info entry is offered only when the row has an item.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a telephony radio, checked by isPhoneAvailable.
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }

        // The cache and playback items; their handlers check whether they apply to the track.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
    }

    /**
     * Returns true once a known group is handled, even when guards skip the action. Service
     * intents for the case where no cache service is bound are collected in intent and started
     * once at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {

        // An id of -1 cannot be a list position, so such items go to the base class.
        int index = contextItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(contextItem);
        }

        int type = contextItem.getGroupId();
        Intent intent = null;
        boolean logEvent = false;
        AudioItem item;

        switch (type) {

            // Showing the progress dialog starts the lookup, because onPrepareDialog reads
            // pendingItem and launches the matching task.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Each sound type first needs the system write-settings grant and then the
                    // storage permission, which applySoundWithPermission checks next.
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_NOTIFICATION_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(PERMISSION_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // The share text comes from buildNowPlayingText; the fallback names
                            // the accent color.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 11 only applies to remote, non-stream items.
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null &&
                        item.isRemote() &&
                        !item.source.isStream()) {
                        // Each PendingIntent here gets a fresh request code.
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // when code and intent match, which would keep older extras such as an
                        // earlier track index.
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.dralerio.toplagumalaysia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dralerio.toplagumalaysia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dralerio.toplagumalaysia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dralerio.toplagumalaysia.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The playback service receives what it needs to find this playlist after
                        // the download: its id, the manager's prefix, the title, and a
                        // PendingIntent that asks the manager to load "Audio584376_playlist.json".
                        playIntent.putExtra("com.dralerio.toplagumalaysia.extra.PLAYLIST_MANAGER_PREFIX", Audio584376_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dralerio.toplagumalaysia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio584376_PlaylistManager.createLoadIntent(this, "Audio584376_playlist.json");
                        playIntent.putExtra("com.dralerio.toplagumalaysia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // This PendingIntent, wrapping the play request, is handed to the download
                        // so playback of that track starts once caching completes.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same autoplay data is started at the end of the
                            // method.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                intent = new Intent("com.dralerio.toplagumalaysia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dralerio.toplagumalaysia.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dralerio.toplagumalaysia.extra.AUTOPLAY", true);
                                intent.putExtra("com.dralerio.toplagumalaysia.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null &&
                        item.isRemote() &&
                        !item.source.isStream()) {
                        // Same guard as group 11; the plain download carries AUTOPLAY false when
                        // sent as an intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dralerio.toplagumalaysia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.toplagumalaysia.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dralerio.toplagumalaysia.extra.AUTOPLAY", false);
                        }
                        else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null &&
                    audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrackAt(index);
                logEvent = true;
                break;

            case 16:
                // Pause
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isTrackAt(index)) {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its track, so acting on another row does not stop the current one.
                    audioService.trackIndex = 0;
                    audioService.setAutoplay(false);
                    intent = new Intent(
                        audioService.getActionPause(),
                        null,
                        this,
                        audioService.getClass()
                    );
                }
                break;

            case 17:
                // Stop
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isTrackAt(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoplay(false);
                    intent = new Intent(
                        audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass()
                    );
                }
                break;

            case 18:
                // Rewind to the start of the track
                if (audioService != null &&
                    playlist != null) {
                    // changed tracks whether any stored position was reset, which decides the list
                    // redraw.
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cache's saved position
                    // is cleared; for any other row only the saved position is cleared, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isTrackAt(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item != null) {
                        // Without a bound cache service the delete goes out as a DELETE intent
                        // started at the end.
                        if (audioCacheService == null) {
                            intent = new Intent("com.dralerio.toplagumalaysia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.toplagumalaysia.extra.FROM_URI", item.uri);
                        }
                        else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(contextItem);
        }

        // Holds a service intent built by one of the cases, used when a direct service call was
        // not possible.
        if (intent != null) {
            startService(intent);
        }

        // Analytics names are looked up for play and download-and-play choices.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist object is handed over through a static slot on the manager before the SAVE
     * intent starts, so the manager has it when the command runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.action.SAVE", null, this, Audio584376_PlaylistManager.class);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME", "Audio584376_playlist.json");
        Audio584376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load "Audio584376_playlist.json"; the max age goes with it as
     * MAX_AGE_MILLISECS.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.action.LOAD", null, this, Audio584376_PlaylistManager.class);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME", "Audio584376_playlist.json");
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The manager receives only a template playlist, with key, source, modes and owner, while the
     * four resource array ids travel as extras. It expands them, saves them
     * (SAVE_AFTER_EXPANDING), and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio584376_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio584376_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio584376_track_files);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio584376_track_titles);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio584376_track_descriptions);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio584376_track_types);
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.FILENAME", "Audio584376_playlist.json");
        intent.putExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays visible until an EXPANDED or ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();

    }

    /**
     * Both pending values use -1 for "nothing pending".
     */
    private void requestWriteSettingsPermission(int command, int index) {
        // Stored first so onActivityResult can continue with the same command and row after the
        // settings screen returns.
        pendingPermissionRequest = command;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen where the user grants write-settings for this
                        // package; its result comes back with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dralerio.toplagumalaysia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Back or touching outside the dialog clears the pending request the same way as Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            dialogClickListener,
            cancelListener
        );
    }

    /**
     * On return from the write-settings screen the grant is checked again rather than trusting the
     * result code. If granted, the pending command continues into the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                        pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the command saved in applySoundWithPermission. An empty grantResults
     * array, as when the request is interrupted, counts as denied. Every path clears the pending
     * pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the current playlist in the list, then restores the saved scroll position. If a
     * launch-requested track or pendingRefresh is waiting and the service is present, it may start
     * playback.
     */
    private void refreshPlaylistView() {

        // Called from onCreate(), PlaylistManagerReceiver.onReceive()

        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls only swap in the new playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio584376
            ));
        }
        else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();

        // Example: autoPlayTrack is 3 and the service is paused on another playlist, so track 3
        // plays. If it is paused on this same playlist, nothing starts, but autoPlayTrack is still
        // reset to -1.
        if (playlist != null &&
            audioService != null) {
            Playlist otherPlaylist;
            if (autoPlayTrack >= 0) {
                otherPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(otherPlaylist);
                if (audioService.isActive() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingRefresh) {
                otherPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(otherPlaylist);
                if (audioService.isActive() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending, the method ends here and pendingRefresh keeps its value.
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Rebuilds the seek bar, times, title and play/pause buttons from the service. It does nothing
     * when the layout has no seek bar, and shows a disabled no-track state when the service is
     * missing or plays another playlist.
     */
    private void refreshPlaybackUi() {

        // Looked up again on each call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The seek bar's maximum is the track duration, so progress and max share one unit
                // and TimeFormatter can format either.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown title only when no title view is cached
                    // yet or the status is empty or the no-track text, so an error or custom
                    // status is kept.
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String timeNow;
                    // A position of -1 means the service has none yet; the bar and label then show
                    // zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeNow = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeNow = "0:00";
                    }
                    setCurrentTimeText(timeNow);
                    int duration = audioService.getDuration();
                    timeNow = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeNow);
                    if (audioService.isPlaying()) {
                        // Starts progressUpdater, which then re-posts itself every 1000 ms while
                        // the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only when the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser &&
                            audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and time label without touching the total time or title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the device reports a phone radio. A missing TelephonyManager also counts as a
     * phone; PHONE_TYPE_NONE, as on devices without telephony, gives false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound requires external storage in the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. Also called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Moves the seek bar and time label to the service's position. It re-posts itself one second
     * later only while playing, so pausing, a null service or a seek bar cleared by onStop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            String timeNow;

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeNow = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    timeNow = "0:00";
                }
                setCurrentTimeText(timeNow);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The text is stored even without a view, so a later lookup or a saved state still has it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback runs and the service
     * plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each mode gets its own drawable and tint: ONE_TRACK uses the repeat-one icon, and OFF and
     * unknown modes use the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        int color;

        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored preference wins. Because the stored value defaults to OFF whenever prefs exist,
     * the playlist, service and OFF fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, saves it
     * under REPEAT_MODE with a synchronous commit, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null &&
            statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null &&
            message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        int color;

        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // Shuffle on is drawn with activeColor, shuffle off with inactiveColor.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as getRepeatMode: the stored value under PLAYLIST_MODE first, which defaults to
     * SEQUENTIAL, then the playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A named preference file, so every caller using this name reads and writes the same shuffle
     * and repeat values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dralerio.toplagumalaysia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? (Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) : null;
    }

    /**
     * Same as the repeat lookup, under the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? (Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))) : null;
    }

    /**
     * Turning shuffle on reshuffles the local playlist at once. The service's playlist is
     * reshuffled only when it does not hold the same tracks as the local one; then the choice is
     * saved and the toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service's playlist is always reshuffled.
                if ((playlist != null) ? !otherPlaylist.hasSameTracks(playlist) : true) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null &&
            statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The share item is pinned to the toolbar with its own icon, or removed. The refresh item
     * exists only when needRefreshAction is set, and a pending progress request is applied as soon
     * as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's own three-argument overload with the inflater, the menu and
        // false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Repeat entries count as handled only with a playlist. Shuffle entries never set handled, so
     * the base class also receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Shows a toast and does nothing else.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll position first so the re-expanded list reopens at the same
            // place, then starts a fresh expansion.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds the share text in order of preference: the service's track title plus the URI
            // of a named item, then the local current item via buildNowPlayingText, then the
            // accent-color fallback.
            case R.id.share:
                handled = true;
                String text = "", track = "";
                if (audioService != null &&
                    audioService.hasTrack()) {
                    track = audioService.getTitle();
                    if (track != null &&
                        track.length() > 0 &&
                        !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    // A named item's URI is added after the title with a space between them.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null &&
                        item.isNamed()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.currentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildNowPlayingText(item);
                }
                // With no usable track data the text names the accent color.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            // The options-menu stop action sends the stop action to the service, if bound.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Managed dialogs are created once per id until removeDialog. The info dialog inflates its
     * view here and keeps it in trackInfoView. The progress dialog's cancel aborts the lookup and
     * removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        LayoutInflater inflater;

        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                // Inflated with no parent; the AlertDialog gives it its frame.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes the dialog only when a lookup task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showDialog. For the info dialog it fills the title and shows or hides each
     * section. For the progress dialog it picks the lookup that suits pendingItem and starts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView titleView;
        View artistHeadingView,
            albumHeadingView,
            yearHeadingView,
            shoutcastHeadingView,
            descriptionHeadingView;
        View artistLineView,
            albumLineView,
            yearLineView,
            shoutcastLineView,
            descriptionLineView;
        TextView artistView,
            albumView,
            yearView,
            shoutcastView,
            descriptionView;

        switch (id) {

            case TRACK_INFO_DIALOG:

                // When the flag is off the dialog keeps whatever it showed before.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        titleView = trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            }
                            else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Each optional section has a heading, a rule line and a text view; all
                        // three show when the value is non-empty and all three are GONE otherwise,
                        // so empty sections take no space.
                        artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        artistView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        albumLineView = trackInfoView.findViewById(R.id.album_line);
                        albumView = trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        yearLineView = trackInfoView.findViewById(R.id.year_line);
                        yearView = trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        descriptionView = trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted to run after layout, so the saved offset is
                                // applied to measured content.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                if (pendingItem != null) {
                    // Streams go to AudioLoader unless the URI equals lastBadHtml; that URI skips
                    // the network and opens the dialog with an empty result.
                    if (pendingItem.source.isStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            AudioItem item = pendingItem;
                            AudioItemLoadListener listener = new AudioItemLoadListener(this, item);
                            AudioLoader loader = new AudioLoader(listener);
                            infoTask = loader;
                            loader.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, AudioLoadResult.empty());
                        }
                    }
                    else {
                        // Non-stream items get TrackInfoReceivedListener. Assets are read from an
                        // AssetFileDescriptor, other files by StreamInfoTask using the URI.
                        AudioItem item = pendingItem;
                        TrackInfoReceivedListener listener = new TrackInfoReceivedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String assetUri;
                                // The playlist's folder is joined before the asset name: folder
                                // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                                // folder leaves the name alone.
                                if (folder != null &&
                                    !"".equals(folder)) {
                                    assetUri = folder + '/' + uri;
                                }
                                else {
                                    assetUri = uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the lookup state and posts
                                // ShowTrackInfoTask for the item through the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                            // Leaves the switch after the asset case so the stream-file branch
                            // below is skipped.
                            break;
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else if (handler != null) {
                    // Without a pending item an error task is posted instead of a lookup.
                    handler.post(new ShowTrackInfoErrorTask(this));
                }
                break;
        }
    }

    /**
     * The lookup has answered, so there is no task left to cancel.
     */
    void cancelWaitTimer() {
        infoTask = null;
    }

    /**
     * Copies the found artist, album and year into the item that was looked up, which is the
     * playlist's own item, so the now-playing text shows them. A tag not found keeps what the
     * item held.
     */
    void updateAudioItem() {
        if (pendingItem != null) {
            pendingItem.artist = TextUtils.isEmpty(trackInfoArtist) ? pendingItem.artist : trackInfoArtist;
            pendingItem.album = TextUtils.isEmpty(trackInfoAlbum) ? pendingItem.album : trackInfoAlbum;
            pendingItem.year = TextUtils.isEmpty(trackInfoYear) ? pendingItem.year : trackInfoYear;
            pendingItem = null;
        }
    }

    /**
     * New content for the info dialog starts at its top.
     */
    void refreshAudioInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Null is never new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main-thread handler. The
     * result is compared by reference, so only the exact instance returned by
     * AudioLoadResult.empty() counts as no data.
     */
    void showTrackInfo(final AudioItem item, final AudioLoadResult result) {

        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(PROGRESS_DIALOG);

                    String delimiter;
                    String streamInfo;
                    if (result != null &&
                        result != AudioLoadResult.empty()) {
                        delimiter = System.getProperty("line.separator");
                        // With a stream name the title becomes the item title, two line
                        // separators, then the name.
                        if (result.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + result.getStreamName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream status: online or offline (any nonzero onlineStatus
                        // is online), current and unique listeners, peak, maximum and bitrate,
                        // joined by the platform line separator.
                        streamInfo = getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        streamInfo = "";
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself and the scroll starts at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Wraps the track text in the listening_to string, which is used even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {

        String trackInfo = "";

        if (item != null &&
            item.title != null &&
            item.title.length() > 0) {

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
            // with none of the three only "Song" remains.
            trackInfo = item.title;

            if (haveArtist || haveAlbum || haveYear) {
                trackInfo += " (";
                if (haveArtist) {
                    trackInfo += artist;
                    if (haveAlbum) {
                        trackInfo += ", " + album;
                    }
                    if (haveYear) {
                        trackInfo += ", " + year;
                    }
                }
                else if (haveAlbum) {
                    trackInfo += album;
                    if (haveYear) {
                        trackInfo += ", " + year;
                    }
                }
                else if (haveYear) {
                    trackInfo += year;
                }
                trackInfo += ")";
            }

            // Named items add their URI after a space.
            if (item.isNamed()) {
                if (trackInfo.length() > 0) {
                    trackInfo += " ";
                }
                trackInfo += item.uri;
            }
        }
        else if (item != null &&
            item.uri != null &&
            item.uri.length() > 0) {
            // Without a title the URI alone is used.
            trackInfo = item.uri;
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Before API 23 (M) the write-settings grant comes with installation, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row, a non-stream item, and a phone
     * radio for ringtones, each with its own toast. Then SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream cannot become a sound, since it is no stored file.
        if (item.source.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() &&
            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.dralerio.toplagumalaysia.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.dralerio.toplagumalaysia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.dralerio.toplagumalaysia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(service);
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                // Any other type value is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Second step after write-settings: makes sure storage write permission is granted and then
     * starts setting the sound. The pending pair is stored first because the rationale dialog and
     * onRequestPermissionsResult both need it.
     */
    private void applySoundWithPermission(int command, int index) {

        pendingPermissionRequest = command;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request is made only after the
            // user confirms it. The pending command doubles as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio584376.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    dialogClickListener,
                    cancelListener
                );
            }
            else {
                // Without a rationale the permission is requested at once, with the command as
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, command);
            }
            // The request runs asynchronously, so the pending pair stays set for
            // onRequestPermissionsResult to use and clear.
            return;
        }

        // Already granted: the command picks the RingtoneManager type, then the pending pair is
        // cleared.
        switch (command) {
            case PERMISSION_RINGTONE:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by the button passed to
     * it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Saves into the activity's own preferences, separate from the mode preferences in getPrefs.
     * NO_POSITION, when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved, so the list reopens with that row at the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Playback state and current track are saved only when a playlist exists; the list
                // index is always written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Marks the row as current, then plays it through the service. The item is taken from the
     * adapter, so index is a list position. Nothing plays without an item and a service.
     */
    private void playTrackAt(int index) {

        Intent intent;
        AudioListAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrent(index);
        }

        item = null;

        // The adapter must be an AudioListAdapter, as refreshPlaylistView installs it.
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoplay(false);
                intent = new Intent(
                    audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra("com.dralerio.toplagumalaysia.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view lets the next refresh take the new track's title
                // from the service.
                titleView = null;
                // If the binding has lapsed, the play intent itself is used to bind again, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True only when the service is present and holds a playlist that isSamePlaylist matches
     * against this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and playback state when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.reset();
                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with newPlaylist itself. When they are not identical but describe the
                // same playlist, the current track is carried over.
                if (!otherPlaylist.isSameAs(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist, first as an item and then by URI. Example: the service plays
                    // "b.mp3" at index 4 of the old list and "b.mp3" sits at 2 in the new one, so
                    // index becomes 2.
                    int index = otherPlaylist.currentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameTrack(otherPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current track unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrent(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, whether or not
                // the track was matched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Shows the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean needStartPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needStartPending = false;
        }
        startProgressWhenReady = needStartPending;
    }

    /**
     * Collapses the action view if present and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only runs once the time view has been found; the view is made visible so a stopped blink
     * never leaves it hidden.
     */
    private void stopStatusBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Works out the tint colors and applies them to the controls: activeColor for the buttons and
     * text, inactiveColor for the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int textColor) {

        ImageView imageView;
        TextView textView;

        // -1 takes the primary color of the toolbar theme; if no theme resource resolves,
        // activeColor keeps its previous value.
        if (textColor == -1) {
            int id  = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context themeContext = ThemeUtils.getThemeContext(this, id);
                activeColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        // With a toolbar theme, the inactive color is that theme's contrast color against the
        // active one; without one, both stay equal.
        int id = ThemeUtils.getToolbarThemeRes(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context themeContext = ThemeUtils.getThemeContext(this, id);
            inactiveColor = ThemeUtils.getContrastColor(themeContext, activeColor);
        }

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks the submenu entries that match the current modes; an unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SubMenu subMenu;
        MenuItem item;
        int id;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both ringtone result actions are recognised and neither triggers any action here.
     */
    public class SetRingtoneReceiver
        extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dralerio.toplagumalaysia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dralerio.toplagumalaysia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts. Every broadcast is dropped
     * while the service plays some other playlist.
     */
    public class AudioServiceReceiver
        extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            int position;

            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dralerio.toplagumalaysia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dralerio.toplagumalaysia.extra.STATE");
                // The state extra must be a PlaybackState constant name; Enum.valueOf throws if it
                // is missing or unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and a paused-looking seek bar at zero, with
                    // the pause button visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws everything from the service and stops the blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped zeroes the bar and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dralerio.toplagumalaysia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    position = intent.getIntExtra("com.dralerio.toplagumalaysia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dralerio.toplagumalaysia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. A real title arriving while the service
                // is stopped is shown blank, unless the screen already shows no-track.
                String trackTitle = intent.getStringExtra("com.dralerio.toplagumalaysia.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null ||
                    trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dralerio.toplagumalaysia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dralerio.toplagumalaysia.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.dralerio.toplagumalaysia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver
        extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace the shown one,
     * a missing saved playlist triggers expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver
        extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String status;

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced, so it tells whether the service was
                // on the old list or had none.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist))));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager's playlist takes the current modes. It is synced with the service,
                // shown, and saved again so its file holds those modes.
                Playlist newPlaylist = Audio584376_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was on the old list, or had none, now receives the new
                    // instance.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expansion rebuilds the playlist from resources when no saved one could be
                // loaded.
                expandPlaylist();
            }
            else if ("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case but without saving, since expansion was asked to save,
                // and the refresh progress is hidden at the end.
                boolean isPlayingThisPlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist))));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio584376_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dralerio.toplagumalaysia.Audio584376.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has any
                // effect.
                status = intent.getStringExtra("com.dralerio.toplagumalaysia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread to reconcile each playlist item's cache record with the files on
     * storage and with what the service is playing. It returns a Boolean telling onPostExecute
     * whether the list needs a redraw.
     */
    final class CacheSyncTask
        extends
            AsyncTask {

        /**
         * Set before execute; every field access goes through it.
         */
        Audio584376 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            CacheItem item;
            CacheItem.Status status;
            AudioItem audioItem;
            String uri;
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service; the result is then
            // false.
            Playlist playlist = activity.playlist;
            if (playlist != null &&
                activity.audioCacheService != null) {
                // Storage availability and download permission are read once for the whole pass.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.canDownload();
                // With the playback service present the pass also updates play status; without it
                // only files are checked.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // track.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                item = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item loses its cached flag when storage is unavailable
                                // or its file is gone.
                                if (item.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded, unpinned item is marked cached if its file
                                    // exists, otherwise its status falls back to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                status = item.status;
                                // Queued remote, non-stream items start downloading when
                                // CacheSettings allows downloads.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() &&
                                        !audioItem.source.isStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; any other service state leaves the record alone.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service: pinned items with a file are skipped, unpinned items
                    // matter only when DOWNLOADED, and either kind is brought in line with whether
                    // its file exists.
                    int size = activity.playlist.size();
                    for (int index = 0; (index < size) && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                item = activity.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(uri, false);
                                }
                                else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemCached(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True if any record was changed during the pass.
            return changed;
        }

        /**
         * Runs on the main thread: redraws the list only when the pass changed something, was not
         * cancelled, and the list still exists.
         */
        @Override
        protected void onPostExecute(Object resultValue) {

            Boolean result = (Boolean) resultValue;
            if (!isCancelled() &&
                result &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
