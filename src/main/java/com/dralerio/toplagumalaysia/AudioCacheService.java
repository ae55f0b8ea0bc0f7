package com.dralerio.toplagumalaysia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current AudioCacheMap and the registry of caches by filename. It relays downloader,
 * saver, loader and updater replies as local broadcasts, and stays in the foreground while
 * downloads are pending.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Local broadcast manager used for all status broadcasts of this service.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * currentFilename and pendingFilename start empty, so equals() and length() can be called on
     * them at once. savingFilename and loadingFilename stay null until onCreate registers the
     * saver and loader receivers.
     */
    private String currentFilename = "", pendingFilename = "", savingFilename, loadingFilename;
    /**
     * Reports deletions from the map: DELETED on success, otherwise ERROR carrying the localised
     * message and the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean succeeded)
        {
            if (succeeded) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built before onCreate runs. Its statusListener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    private Set<String> pendingDownloads;

    /**
     * Wraps the optional external listener. Every status change is recorded for isModified and
     * sent as a local STATUS_CHANGE broadcast before the external callback runs.
     */
    private CacheManager.StatusListener listener, internalListener = new CacheManager.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.Status status)
        {
            // Every status change advances lastChangeTime. isModified compares it with
            // lastSaveTime, and this is what makes saveIfModified write anything.
            lastChangeTime = System.currentTimeMillis();

            // Normal queued broadcast
            Intent intent = new Intent();
            intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.toplagumalaysia.extra.STATUS", status.name());
            intent.putExtra("com.example.toplagumalaysia.extra.FILE", fromUrl);
            broadcastManager.sendBroadcast( intent);

            // Optional callback method
            if (listener != null) listener.onStatusChanged(fromUrl, status);
        }
    };

    /**
     * A broadcast receiver for FileDownloader errors/status reports.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to this service either when it is tagged with the current cache
            // filename, or when the current cache map already holds the URL.
            boolean inCurrent = ((filename != null) && filename.equals(currentFilename));

            // If we have a downloading URL, set its status to downloading
            if ("com.example.toplagumalaysia.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.example.toplagumalaysia.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (inCurrent || cache.hasItem(fromUrl) )
                    {
                        // A DOWNLOADING report also marks the URL pending and takes the foreground.
                        // A download this service did not start through download() therefore
                        // still goes through the pending bookkeeping on DOWNLOADED, CANCELLED or
                        // ERROR.
                        String toPath = intent.getStringExtra("com.example.toplagumalaysia.extra.TO_PATH");
                        cache.setStatus( fromUrl, CacheItem.Status.DOWNLOADING);
                        if (!isPending(fromUrl))
                        {
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                            markPending( fromUrl);
                        }

                        // Normal downloading broadcast
                        Intent i = new Intent();
                        i.setAction("com.example.toplagumalaysia.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.example.toplagumalaysia.extra.FROM_URI", fromUrl);
                        i.putExtra("com.example.toplagumalaysia.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast( i);
                    }
                }
            }

            // If we have a downloaded URL, set its status to downloaded, call autoplay if requested
            // and broadcast a downloaded message if it was in the current cache
            if ("com.example.toplagumalaysia.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.example.toplagumalaysia.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0))
                {
                    boolean contained = inCurrent || cache.hasItem(fromUrl);

                    if (contained)
                    {
                        String toPath = intent.getStringExtra("com.example.toplagumalaysia.extra.TO_PATH");

                        cache.setCached( fromUrl, true);
                        cache.setStatus( fromUrl, CacheItem.Status.DOWNLOADED);

                        // Attempt to fire off autoplay intent
                        if (intent.getBooleanExtra("com.example.toplagumalaysia.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent;
                            pendingIntent = intent.getParcelableExtra("com.example.toplagumalaysia.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Turn off foreground notification mode as necessary
                        boolean wasPending = inCurrent || isPending(fromUrl);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUrl);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Normal downloaded broadcast
                        broadcastDownloaded( fromUrl, toPath);

                        if (wasPending)
                        {
                            // Each decrement pairs with one increment in
                            // showForegroundNotification. The count is clamped at 0, and only when
                            // it reaches 0 is the cache saved and the foreground state dropped.
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground( true);
                            }
                        }
                    }

                    // If the download was not from the current cache, have it recorded in the
                    // cache it was started from
                    if (!inCurrent)
                    {
                        String toPath = intent.getStringExtra( "com.example.toplagumalaysia.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            // The downloader's extras are copied so the updater's reply still
                            // carries AUTOPLAY and AUTOPLAY_INTENT. AudioCacheUpdaterReceiver
                            // fires autoplay from those.
                            Intent updaterIntent = new Intent("com.example.toplagumalaysia.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            // Autoplay for a link the current cache holds has fired above.
                            if (contained) updaterIntent.removeExtra("com.example.toplagumalaysia.extra.AUTOPLAY");
                            updaterIntent.putExtra("com.example.toplagumalaysia.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.toplagumalaysia.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.example.toplagumalaysia.extra.PATH", toPath);

                            // Started as a foreground service, so on Android O and later the
                            // updater has to call startForeground promptly.
                            ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // If we have percentage progress, update the notification display, if an item is being downloading
            else if ("com.example.toplagumalaysia.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.example.toplagumalaysia.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0) && (inCurrent || cache.hasItem(fromUrl)) )
                {
                    long progress = intent.getLongExtra("com.example.toplagumalaysia.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.toplagumalaysia.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String path = intent.getStringExtra("com.example.toplagumalaysia.extra.TO_PATH");

                    if (path == null)
                    {
                        path = "";
                    }
                    else
                    {
                        name = path;
                        // Keeps only the last path segment for the notification text, e.g.
                        // "/data/cache/song.mp3" gives "song.mp3". A backslash is tried only when
                        // no slash is present.
                        int idx = name.lastIndexOf('/');
                        if (idx < 0) idx = name.lastIndexOf('\\');
                        if (idx >= 0) name = name.substring(idx + 1);
                    }

                    // Both byte counts are narrowed to int, the type setProgress takes. A missing
                    // extra reads as 0.
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();

                    // The notification should be on already, just update with newer state
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // If we have a cancelled URL, set its status to cancelled
            else if ("com.example.toplagumalaysia.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.example.toplagumalaysia.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0) && (inCurrent || cache.hasItem(fromUrl)) )
                {
                    cache.setStatus( fromUrl, CacheItem.Status.CANCELLED);

                    // Turn off foreground notification mode as necessary
                    if (inCurrent || isPending(fromUrl))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            // If we have an error URL, set its status to error and report
            else if ("com.example.toplagumalaysia.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.example.toplagumalaysia.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0) && (inCurrent || cache.hasItem(fromUrl)) )
                {
                    cache.setStatus( fromUrl, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.example.toplagumalaysia.extra.ERROR_MESSAGE");

                    if ((message != null) && (message.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers find the downloader's message in the FILE extra of this
                        // broadcast.
                        errorIntent.putExtra("com.example.toplagumalaysia.extra.FILE", message);
                        broadcastManager.sendBroadcast( errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Turn off foreground notification mode as necessary
                    if (inCurrent || isPending(fromUrl))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private int foregroundCount = 0;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shows the foreground notification and counts how many times startForeground() has been
     * called, so that stopForeground() is only called once all of them are done.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A broadcast receiver for AudioCacheSaver errors/status reports.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Do nothing if the saver has finished but it wasn't the one we called for
            if ("com.example.toplagumalaysia.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                // Results for any file other than savingFilename are ignored. This includes an
                // earlier save whose filename was overwritten by a later startSaver call.
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Only a completed save moves lastSaveTime. After a cancelled or failed save,
                    // isModified stays true and the next saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();

                    // Normal broadcast
                    Intent i = new Intent();
                    i.setAction("com.example.toplagumalaysia.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.toplagumalaysia.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast( i);
                    // Clearing savingFilename lets startSaver accept a new save of the same
                    // filename. startSaver refuses a filename equal to savingFilename.
                    savingFilename = "";

                    // If a cache loader is pending, execute that now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache( pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            // The saver has been cancelled
            else if ("com.example.toplagumalaysia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Normal broadcast
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // If a cache loader is pending, execute that now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache( pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            // If we have an error in the saver, raise an error for display
            else if ("com.example.toplagumalaysia.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Normal error broadcast
                    broadcastError();
                    savingFilename = "";

                    // If a cache loader is pending, execute that now
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        loadCache( pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver for AudioCacheLoader errors/status reports.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.toplagumalaysia.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    // A "merge and delete" load: make the loaded cache current with the current
                    // data merged into it, then delete its file
                    if (intent.getBooleanExtra("com.example.toplagumalaysia.extra.MERGE_AND_DELETE", false))
                    {
                        if (!filename.equals(currentFilename))
                        {
                            AudioCacheMap loaded = findCache(filename);

                            if (loaded != null)
                            {
                                // Make this loaded cache current, holding the data of the old one
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = internalListener;
                                if ((loaded != cache) && (cache != null))
                                    loaded.mergeFrom(cache);
                                cache = loaded;
                                // The source file's own registry entry is removed further down, so
                                // only the currentFilename entry refers to this map afterwards.
                                registerCache(currentFilename, cache);

                                // Delete the underlying file now if we can
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    FileDeleteTask deleteTask;
                                    deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public final void onDeleteResult(boolean succeeded) {}
                                    });
                                    deleteTask.execute(path);
                                }

                                // Mark as not found so that any new merges don't attempt to refer it
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMap != null))
                                    cacheMap.remove(filename);
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }

                    // Match this to the original requested filename
                    else if (filename.equals(currentFilename))
                    {
                        // Switch to the loaded cache, merging the current data into it
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            // The loader has been cancelled
            else if ("com.example.toplagumalaysia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    // Normal broadcast
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // A missing file is only recorded when merging and deleting, otherwise it is reported as
            // an error if it was the file being loaded
            else if ("com.example.toplagumalaysia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                // If merging and deleting, mark that file as missing so that we don't attempt to merge
                // in that file's contents in the future
                if (intent.getBooleanExtra("com.example.toplagumalaysia.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    // Normal error broadcast
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // If we have an error in the loader, raise an error for display
            else if ("com.example.toplagumalaysia.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

                // Errors of merge-and-delete loads are not reported. Only the load started by
                // loadCache raises an error broadcast.
                if ((!intent.getBooleanExtra("com.example.toplagumalaysia.extra.MERGE_AND_DELETE", false)) && (filename != null) && (filename.equals(loadingFilename)))
                {
                    // Normal error broadcast
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * A broadcast receiver for AudioCacheUpdater errors/status reports.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.toplagumalaysia.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.toplagumalaysia.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.example.toplagumalaysia.extra.PATH");

                    // Attempt to fire off autoplay intent
                    if (intent.getBooleanExtra("com.example.toplagumalaysia.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent;
                        pendingIntent = intent.getParcelableExtra("com.example.toplagumalaysia.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Turn off foreground notification mode as necessary
                    if (isPending(key))
                    {
                        // Only keys still pending hold a foreground count. Keys that are not
                        // pending just get the DOWNLOADED broadcast.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Normal download broadcast
                        broadcastDownloaded(key, path);

                        foregroundCount--;

                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // The updater has been cancelled
            else if ("com.example.toplagumalaysia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.toplagumalaysia.extra.KEY");

                if ((key != null) && (key.length() > 0) && (isPending(key)))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }

            // The updater failed: release the pending download
            else if ("com.example.toplagumalaysia.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.toplagumalaysia.extra.KEY");

                if ((key != null) && (key.length() > 0) && (isPending(key)))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground( true);
                    }
                }
            }
        }
    }

    // Times of the last change and the last save, so that unchanged caches are not saved again
    private long lastChangeTime, lastSaveTime;

    // Caches registered by filename
    private static Map<String, AudioCacheMap> cacheMap;

    // Preferences store for "not found" filename entries
	private static final String PREF_STORE = "AudioCacheService";

	/**
	 * Register a cache under the given filename in the shared map, or remove the entry for that
     * filename if the cache is null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			// No caches have been registered or they were all deleted
			if (cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();

            if (cacheMap != null)
            {
                // Register a new cache
                if (cache != null)
                {
                    cacheMap.put(filename, cache);
				}
				// Clear out a cache if required
				else
                {
					cacheMap.remove(filename);
                }
            }
		}
	}

	/**
	 * Find a cache in the shared map based on its filename.
	 */
	public static AudioCacheMap findCache(String filename)
	{
		// Returns null for an empty or null filename, for an unknown one, and before anything has
		// been registered.
		if ((filename != null) && (filename.length()> 0) && (cacheMap != null))
		{
			return cacheMap.get(filename);
        }
		return null;
	}

    /**
     * Check for a "not found" state for the given filename in preferences store, so that files
     * already merged and deleted are not loaded again.
     */
	private static boolean isNotFound(Context context, String filename)
	{
		boolean notFound = false;

		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);

			if (preferences != null)
			{
				// Keys have the form "notfound_" + filename, e.g. "notfound_songs.cache" for
				// "songs.cache".
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return notFound;
	}

    /**
     * Mark the given filename as "not found" in preferences store.
     */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

    /**
     * Switch to the cache registered under the given filename. If none is registered, a new empty
     * cache is registered and its file is loaded. Otherwise the registered cache becomes current,
     * with the data of the current cache merged into it if requested.
     */
    private void switchCache(String filename, boolean save)
    {
        AudioCacheMap newCache = findCache(filename);

        if (newCache == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = internalListener;
            registerCache(filename, cache);
            loadCache(filename);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalListener;
            if (save && (cache != null) && (newCache != cache))
                newCache.mergeFrom(cache);
            cache = newCache;
        }

        // Set after the switch. Code running inside it (e.g. loadCache) therefore still sees the
        // previous currentFilename.
        currentFilename = filename;
    }

    /**
     * Save the cache if it has been modified.
     */
    private void saveIfModified()
    {
        // Saves under currentFilename. With an empty currentFilename, startSaver does nothing.
        if (isModified())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Determine whether cache has been modified and needs to be saved, by comparing last change
     * time and last save time.
     */
    private boolean isModified()
    {
        // Both times start at 0, so a fresh service counts as unmodified until the first status
        // change. A change and a save within the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builder of the foreground notification for ongoing download operations.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is created once and reused. Content text and progress set on it carry over
        // to later builds unless they are set again. The channel id matches the channel created in
        // onCreate.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce( true)
                .setOngoing( true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Get the default maximum number of cache entries.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this);

        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. Low importance and disabled lights,
		// vibration and badge keep the download notification silent, and VISIBILITY_SECRET hides
		// it on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
			String appName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel("audio_cache", appName, NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge( false);
			mChannel.enableLights( false);
			mChannel.enableVibration( false);
			notificationManager.createNotificationChannel( mChannel);
		}

        // AudioCacheMap.EMPTY is replaced so that status changes have a map of this service's own
        // to land in.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = internalListener;

        // Each receiver is registered once. Its null check pairs with the null reset in onDestroy.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.toplagumalaysia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.toplagumalaysia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.toplagumalaysia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.toplagumalaysia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.toplagumalaysia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver( downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.toplagumalaysia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.toplagumalaysia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.toplagumalaysia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver( saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.toplagumalaysia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.toplagumalaysia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.toplagumalaysia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.toplagumalaysia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver( loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.toplagumalaysia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.toplagumalaysia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.toplagumalaysia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver( updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply can touch the cache after it is released
        // below.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver( downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver( saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver( loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver( updaterReceiver);
            updaterReceiver = null;
        }

        // Save if modified before giving up the cache reference
        saveIfModified();

        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind on the next bind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Allow rebind, so that onRebind() is called
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // Normal start
        if (action.equals("com.example.toplagumalaysia.AudioCache.action.START"))
        {
            // Nothing to do
        }

        // Save and load caches
        else if (action.equals("com.example.toplagumalaysia.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.toplagumalaysia.extra.ONLY_IF_CHANGED", false);

            // Use current cache filename if none was provided
            if (((filename == null) || (filename.length()== 0)) && (currentFilename != null) && (currentFilename.length()> 0))
            {
                filename = currentFilename;
            }

            // If save requested only when changed, and it has changed...
            if ((!onlyIfChanged) || (isModified()))
            {
                saveCache( filename);
            }
        }
        else if (action.equals("com.example.toplagumalaysia.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");

            // Use current cache filename if none was provided
            if (((filename == null) || (filename.length()== 0)) && (currentFilename != null) && (currentFilename.length()> 0))
            {
                filename = currentFilename;
            }
            loadCache( filename);
        }

        // Setting an item: nothing to do
        else if (action.equals("com.example.toplagumalaysia.AudioCache.action.SET_ITEM"))
        {
        }

        // Start downloading new item
        else if (action.equals("com.dralerio.toplagumalaysia.AudioCache.action.DOWNLOAD"))
        {
            String fromUrl = intent.getStringExtra("com.dralerio.toplagumalaysia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.toplagumalaysia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dralerio.toplagumalaysia.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dralerio.toplagumalaysia.extra.AUTOPLAY_INTENT");

            download(fromUrl, overwrite, autoplay, pendingIntent);
        }

        // Delete (permanent, cannot be undone)
        else if (action.equals("com.dralerio.toplagumalaysia.AudioCache.action.DELETE"))
        {
            String fromUrl = intent.getStringExtra("com.dralerio.toplagumalaysia.extra.FROM_URI");

            deleteCache( fromUrl);
        }
        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Save the current cache under the given filename.
     */
    private void saveCache(final String filename)
    {
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cacheToSave)
    {
        // A second save of the file already being saved is dropped. Saving a different file
        // replaces savingFilename, so the earlier save's result is then ignored.
        if ((filename != null) && (filename.length() > 0) &&
                (cacheToSave != null) && (!filename.equals(savingFilename)))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Register this cache so that the saver can find it
            registerCache(filename, cacheToSave);
            intent.putExtra("com.example.toplagumalaysia.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Load the requested cache, unless it is already being loaded.
     */
    final void loadCache(String filename)
    {
        if ((filename != null) && (filename.length()> 0))
        {
            // Only allow a single one
            if (!filename.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.toplagumalaysia.extra.FILENAME", filename);
                loadingFilename = filename;
                // Loads outside merge-and-delete end in a LOADED, CANCELLED, FILE_NOT_FOUND or
                // ERROR broadcast handled by AudioCacheLoaderReceiver.
                startService(intent);

                // If the cache is pending, this load request will clear it at last
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * Broadcast that a cache has been loaded.
     */
    final void broadcastLoaded( String filename)
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Broadcast that a cache operation has been cancelled.
     */
    final void broadcastCancelled( String filename)
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Broadcast a non-specific error.
     */
    final void broadcastError()
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.FILE", "");
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Broadcast an error for the given key (link) and error message.
     */
    final void broadcastErrorMessage(String fromUrl, String errorMessage)
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.toplagumalaysia.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Broadcast that the given URL has finished downloading to the named file.
     */
    final void broadcastDownloaded( String fromUrl, String toPath)
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.toplagumalaysia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Broadcast that the given URL is already in the cache as the named file.
     */
    private void broadcastAlreadyInCache( String fromUrl, String toPath)
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.toplagumalaysia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Broadcast that the file downloaded from the given URL has been deleted.
     */
    final void broadcastDeleted(String fromUrl, String toPath)
    {
        // Normal queued broadcast
        Intent intent = new Intent();
        intent.setAction("com.example.toplagumalaysia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.toplagumalaysia.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.toplagumalaysia.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast( intent);
    }

    /**
     * Check whether a download of the given URL is pending.
     */
    final boolean isPending(String fromUrl)
    {
        // Keys in pendingDownloads are source URLs. A null set means nothing is pending.
        return (pendingDownloads != null) && (fromUrl != null) && pendingDownloads.contains(fromUrl);
    }

    /**
     * Mark the download of the given URL as pending.
     */
    private void markPending(String fromUrl)
    {
        // The set is created on first use and reset to null once it empties. Adding a URL twice
        // keeps one entry.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUrl);
    }

    // From CacheManager

    @Override
    public void setCurrentCache(String filename)
    {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                // Don't switch to the same cache
                if (filename.equals(currentFilename))
                    return;

                // Without a current filename, the current data is merged into the new cache
                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    switchCache( filename, true);
                    return;
                }

                // Save the old cache first
                persistCurrent();
            }

            switchCache( filename, false);
        }
    }

    /**
     * Register the current cache under its filename and save it.
     */
    private void persistCurrent()
    {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    @Override
    public boolean startDownload( String fromUrl)
    {
        return( download( fromUrl, false, false, null));
    }

    public final boolean download( String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        // Already pending download
        if (isPending(fromUrl))
        {
            return true;
        }

        // A null or empty URL, or no cache, returns false, as does an unavailable network below.
        if ((cache != null) && (fromUrl != null) && (fromUrl.length() > 0))
        {
            String toPath;

            // If we don't want to overwrite, and it's in the list, and it just exists, broadcast as
            // already in cache
            if (overwrite || (!cache.isCached(fromUrl) ))
            {
            }
            else
            {
                toPath = cache.getPath(fromUrl);
                if (!new File(toPath).exists())
                {
                }
                else
                {
                    cache.setStatus( fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUrl, toPath);
                    return true;
                }
            }

            if (!NetworkState.isAvailable())
            {
                // Nothing can be queued
            }
            else
            {
                // The target file name is assigned before the downloader starts, so TO_PATH and
                // the cache entry agree.
                cache.setStatus( fromUrl, CacheItem.Status.QUEUED);
                // Make sure the cache folder exists
                (new File(cache.getCachePath())).mkdirs();
                toPath = cache.makeFileName( fromUrl);
                cache.setFileName( fromUrl, toPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.example.toplagumalaysia.extra.FROM_URI", fromUrl);
                downloader.putExtra("com.example.toplagumalaysia.extra.TO_PATH", cache.getPath(fromUrl));
                downloader.putExtra("com.example.toplagumalaysia.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.example.toplagumalaysia.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether the reply belongs to the cache that is
                // current when it arrives. This holds even after a switch in between.
                downloader.putExtra("com.example.toplagumalaysia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.example.toplagumalaysia.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    downloader.putExtra("com.example.toplagumalaysia.extra.AUTOPLAY_INTENT", pendingIntent);
                downloader.putExtra("com.example.toplagumalaysia.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Asks the downloader to reject text/html responses for this audio request.
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.example.toplagumalaysia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Display a foreground notification whenever we download stuff
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloader);

                // Marked pending after the start request, so the terminal broadcast for this URL
                // releases the foreground count taken above.
                markPending(fromUrl);
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUrl)
    {
        if (cache != null)
        {
            return cache.getItem( fromUrl);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasCacheItem(String fromUrl)
    {
        boolean hasItem = false;

        if (cache != null)
        {
            hasItem = cache.hasItem( fromUrl);
        }
        return hasItem;
    }

    @Override
    public boolean isFileCached(String fromUrl)
    {
        boolean cached = false;

        if (cache != null)
        {
            cached = cache.isCached( fromUrl);
        }
        return cached;
    }

    @Override
    public String getFilePath(String fromUrl)
    {
        String filePath = "";

        if (cache != null)
        {
            filePath = cache.getPath( fromUrl);
        }
        return filePath;
    }

    @Override
    public String getFileNameOf(String fromUrl)
    {
        String fileName = "";

        if (cache != null)
        {
            fileName = cache.getFileName( fromUrl);
        }
        return fileName;
    }

    @Override
    public String getCachePath()
    {
        String path = "";

        if (cache != null)
        {
            path = cache.getCachePath();
        }
        return path;
    }

    /**
     * The full path of the named file in the cache folder.
     */
    public String getCacheFilePath(String fileName)
    {
        return new File(getCachePath(), fileName).getPath();
    }

    /**
     * Set the saved playback position of the given URL's entry, e.g. 0 on rewind.
     */
    public void setPlaybackPosition(String fromUrl, int position)
    {
        if (cache != null)
        {
            cache.setPosition( fromUrl, position);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setItemCached(String fromUrl, boolean cached)
    {
        if (cache != null)
        {
            cache.setCached( fromUrl, cached);
        }
    }

    @Override
    public void setItemSize(String fromUrl, int itemSize)
    {
        if (cache != null)
        {
            cache.setSize( fromUrl, itemSize);
        }
    }

    @Override
    public void setItemSizeAndStatus(String fromUrl, int itemSize, CacheItem.Status itemStatus)
    {
        if (cache != null)
        {
            cache.setSizeAndStatus(fromUrl, itemSize, itemStatus);
        }
    }

    @Override
    public void setItemStatus(String fromUrl, CacheItem.Status itemStatus)
    {
        if (cache != null)
        {
            cache.setStatus(fromUrl, itemStatus);
        }
    }

    @Override
    public void mergeAndDelete(String filename)
    {
        // filename must not be null. Files marked "not found" and the current file are skipped.
        // The result comes back as a LOADED broadcast with MERGE_AND_DELETE set.
        if ((filename.length() > 0) && !isNotFound(this, filename))
        {
            if (!filename.equals( currentFilename))
            {
                // Files already merged and deleted are skipped through the preference store
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.toplagumalaysia.extra.FILENAME", filename);
                intent.putExtra("com.example.toplagumalaysia.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(final String fromUrl)
    {
        boolean delete = false;

        if ((cache != null) && (fromUrl != null) && (fromUrl.length() > 0))
        {
            String path;

            // Deletion is attempted only for entries flagged cached with a non-empty path.
            if (!cache.isCached(fromUrl))
            {
            }
            else
            {
                path = cache.getPath(fromUrl);
                if ((path == null) || (path.length() == 0))
                {
                }
                else if (!new File(path).exists())
                {
                    cache.setCached( fromUrl, false);
                    cache.setStatus( fromUrl, CacheItem.Status.READY);
                }
                else
                {
                    FileDeleteTask deleteTask;
                    final String toPath = path;
                    deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                    {
                        @Override
                        public final void onDeleteResult(boolean succeeded)
                        {
                            if (succeeded)
                            {
                                // onDestroy releases the cache, and it may run before the file is
                                // gone.
                                if (cache != null)
                                {
                                    cache.setCached( fromUrl, false);
                                    cache.setStatus( fromUrl, CacheItem.Status.READY);
                                }

                                // Broadcast as deleted
                                broadcastDeleted(fromUrl, toPath);
                            }
                            else
                            {
                                // Broadcast as not deleted
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                // True means a deletion was handled or started, not that it succeeded. The outcome
                // arrives later as DELETED or ERROR.
                delete = true;
            }
        }
        return delete;
    }

    @Override
    public void cancelDownload(String fromUrl)
    {
        if ((cache != null) && (fromUrl != null) && (fromUrl.length() > 0))
        {
            CacheItem.Status itemStatus;
            itemStatus = cache.getStatus( fromUrl);
            // Only queued or running downloads are cancelled. The downloader's CANCELLED reply
            // then releases the pending entry and foreground count in FileDownloaderReceiver.
            if ((itemStatus == CacheItem.Status.QUEUED) || (itemStatus == CacheItem.Status.DOWNLOADING) ) {
                Intent cancelDownloader = new Intent(
                        "com.example.toplagumalaysia.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class
                );
                cancelDownloader.putExtra("com.example.toplagumalaysia.extra.FROM_URI", fromUrl);
                cancelDownloader.putExtra("com.example.toplagumalaysia.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the cancel with the current cache file, like the download request.
                cancelDownloader.putExtra("com.example.toplagumalaysia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelDownloader);
            }
        }
    }
}
