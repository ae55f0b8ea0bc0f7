/*
 * Plays a playlist through one MediaPlayer at a time, as a bound and started service.
 * onStartCommand turns actions into moves on the current Playlist; startTrack builds and prepares
 * a player for the playlist's current item, and the player's callbacks start it, advance or report
 * failure. setState records each state change, mirrors it into the playlist, updates the
 * foreground notification and broadcasts it. For remote tracks the bound AudioCacheService
 * supplies a downloaded file and a saved position, which keepPosition writes back. Playlists
 * loaded on other threads reach the running instance through static methods posted to the main
 * thread.
 */
package com.dralerio.toplagumalaysia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it (LocalBinder) and start it
 * with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local broadcasts. A remote
 * file held in the bound AudioCacheService plays from its cached file and keeps its place there.
 */
public class AudioService extends Service
    implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.dralerio.toplagumalaysia.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which the playlist managers' static calls reach. */
    private static AudioService runningService;

    /**
     * The track to play once a requested playlist has been loaded (see setAutoplay). Clients
     * reset it when they hand over a playlist themselves.
     */
    public int trackIndex;

    /**
     * Set when a PLAY names a playlist the service does not hold; adoptPlaylist clears it when
     * that playlist arrives.
     */
    private boolean autoplay;
    private String autoplayPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    /** The cached file the current track plays from; null when it plays from its asset or uri. */
    private String cachedPath;
    /**
     * The saved position in milliseconds, read from the cache entry in startTrack and applied in
     * onPrepared; 0 means start from the beginning.
     */
    private int startPosition;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a LocalBinder wrapping the AudioCacheService. Until this
            // runs, cacheService is null and cachedFileOf sends remote tracks to the network.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
        // BIND_AUTO_CREATE creates the cache service if needed; the binding is released in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still refers to this instance, so an older instance finishing
        // never clears a newer one.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        unbindService(cacheServiceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, through which clients call the
        // public methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Without an intent there is nothing to do; START_NOT_STICKY asks the system not to
            // recreate the service after killing it.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // An intent without this extra keeps the player type from an earlier one; the type goes
        // out with every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            processPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // previous and advance move the playlist's current index and report whether there is a
            // track to go to; with none, the player is left as it is.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist the service does not hold (a download finished while no screen handed
     * it over) sends the playlist's load intent; the track plays once the manager has loaded it.
     */
    private void processPlay(Intent intent) {
        // Without an index, the last requested trackIndex is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Taken only when the intent carries both an id and a load intent and the id differs from
        // the held playlist; otherwise the held playlist plays at index.
        if (playlistId != null &&
            loadIntent != null &&
            (playlist == null || !playlistId.equals(playlist.id))) {
            try {
                trackIndex = index;
                autoplayPlaylistId = playlistId;
                autoplay = true;
                // The manager answers through onPlaylistLoaded, where adoptPlaylist matches
                // autoplayPlaylistId and plays trackIndex.
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the autoplay, and nothing plays.
                autoplay = false;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the playlist's track at index. The paused track resumes; the track already preparing
     * or playing goes on.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Example: choosing the track that is now paused resumes it without preparing it again,
        // and choosing it while it prepares or plays does nothing. Any other index, or an index
        // whose item is now a different track, starts afresh.
        if (state != PlaybackState.Stopped &&
            index == playlist.currentIndex() &&
            AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrent(index);
        startTrack();
    }

    /**
     * Prepares the playlist's current item in a new player; onPrepared starts it.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // Must run before releasePlayer, since it reads the old player's position while state
        // still describes that player.
        keepPosition(false);
        releasePlayer();
        currentItem = item;
        // Reset so that a cached file or seek position left from the last track cannot apply to
        // this one.
        cachedPath = null;
        startPosition = 0;
        // A playlist with no current item stops the service instead of building a player.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Resolved against the playlist folder as the screen does: folder "audio" and
                // uri "a.mp3" give "audio/a.mp3"; an empty folder leaves the uri as is.
                String folder = playlist.folder;
                String assetUri = (folder != null && !"".equals(folder)) ? folder + '/' + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player has taken it as its data source.
                afd.close();
            }
            else {
                cachedPath = cachedFileOf(item);
                if (cachedPath != null) {
                    // A track played from its downloaded file resumes at the position kept in its
                    // cache entry; a track from the network always starts at 0.
                    startPosition = cacheService.getCacheItem(item.uri).position;
                }
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // Preparation runs asynchronously; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException e) {
            // The item was already set as current, so fail reports its title and leaves the
            // service stopped.
            fail();
            return;
        }
        // Listeners get the Preparing state first, then the new track index and title.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.currentIndex()));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
    }

    /**
     * The downloaded file of a remote track, where the cache holds it as the screen's CacheSyncTask
     * counts it (storage available and the file there); otherwise null.
     */
    private String cachedFileOf(AudioItem item) {
        if (cacheService == null || !CacheSettings.isStorageAvailable()) {
            return null;
        }
        CacheItem entry = cacheService.getCacheItem(item.uri);
        String path = cacheService.getFilePath(item.uri);
        // Example: a pinned entry whose file was removed from storage returns null, so the track
        // plays from its uri.
        return (entry.pinned || entry.status == CacheItem.Status.DOWNLOADED) && new File(path).exists() ? path : null;
    }

    /** Saves the place of a track played from its cached file in its cache entry; 0 once it ended. */
    private void keepPosition(boolean ended) {
        // Only a prepared player can report its position, and only a track played from its cached
        // file keeps one.
        if (cachedPath != null && player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            cacheService.setPlaybackPosition(currentItem.uri, ended ? 0 : player.getCurrentPosition());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            keepPosition(false);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        keepPosition(false);
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // This also ends the started service; it stays alive only while clients remain bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Reports the current track as unplayable and stops. */
    private void fail() {
        String message = getString(R.string.error_playing_track, currentItem.title);
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            // Seeking before start puts a resumed download back at its kept place.
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track. Past the end of a playlist that
     * does not repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Storing 0 makes a finished track start from the beginning next time.
        keepPosition(true);
        releasePlayer();
        if (playlist != null &&
            playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        }
        else {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so screens holding the playlist object can read
            // it.
            playlist.playbackState = newState;
        }
        updateNotification();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track is loaded the service runs in the foreground, with a notification that opens
     * the player screen (the launcher activity).
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Removing the notification when stopped lets the system treat the service as a
            // background one again.
            stopForeground(true);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists has no effect, so this may run on every
            // update.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The extra lets the launched screen tell that it was opened from the notification.
        intent.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
            .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getTitle())
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
            .setOngoing(true)
            .setShowWhen(false)
            .build();
        // Calling startForeground again with the same id replaces the shown notification with the
        // new title and icon.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Hands a loaded playlist to the running service (from the manager's worker thread).
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    private static void adopt(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // Posting moves the handoff to the main thread, where runningService and the playlist
        // fields are otherwise used; if the service was destroyed meanwhile, the playlist is
        // dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null) {
                    service.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * The playlist awaited for autoplay is taken and its track played. A new copy of the playlist
     * being played replaces it, keeping the current track.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Autoplay takes precedence over the copy check: the awaited playlist replaces whatever is
        // held, and its saved trackIndex plays.
        if (autoplay && newPlaylist.id != null && newPlaylist.id.equals(autoplayPlaylistId)) {
            autoplay = false;
            playlist = newPlaylist;
            play(trackIndex);
        }
        else if (playlist != null &&
            playlist != newPlaylist &&
            playlist.isSamePlaylist(newPlaylist)) {
            if (currentItem != null) {
                // The current track is sought first with indexOf, then by its uri with
                // indexOfFile; if neither finds it, the new playlist keeps its own current index.
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = newPlaylist.indexOfFile(currentItem.uri);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrent(index);
                }
            }
            // The new copy takes the live state so it reads as the old one did; the player itself
            // is not touched.
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a pending autoplay: the client has chosen what to play. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrev() {
        return ACTION_PREV;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    /** Seeks the playing or paused track to position milliseconds. */
    public void seekTo(int position) {
        // Seeking needs a prepared player, so the call is ignored while preparing or stopped.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** True while a track is preparing or playing. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while the current track comes from the network, not from an asset or its cached file. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote() && cachedPath == null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The track the player holds, which may no longer be the playlist's current item. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
