/*
 * Marks a URL as downloaded in a cache and saves that cache, on an IntentService worker thread. It
 * uses the cache AudioCacheService has registered, else reads it with AudioCacheLoader.read, else
 * starts an empty one of the default size. It then writes the cache with AudioCacheSaver.write and
 * answers with AudioCacheSaver.reply.
 */
package com.dralerio.toplagumalaysia;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded and cached at PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one) and writes that cache to its file. It
 * answers SAVED, CANCELLED (the service was destroyed before the write began) or ERROR, echoing
 * the request's extras. Started as a foreground service, so every start request calls
 * startForeground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.example.toplagumalaysia.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply.
        if (intent == null || !"com.example.toplagumalaysia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.toplagumalaysia.extra.KEY");
        String path = intent.getStringExtra("com.example.toplagumalaysia.extra.PATH");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means there is no cache yet; a new map of the default size,
                    // with no delete listener, takes its place.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last name of PATH is stored, because getPath and eviction resolve it
            // against the cache folder; a file kept elsewhere would not be found.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) result = "CANCELLED";
            else result = AudioCacheSaver.write(this, filename, cache) ? "SAVED" : "ERROR";
        } catch (IOException e) {
            // A cache file that exists but cannot be read ends here, and nothing is written.
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, PREFIX, result, intent);
    }
}
