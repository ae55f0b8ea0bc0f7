/*
 * Writes a registered AudioCacheMap to the app's private file of the same name and replies by
 * local broadcast, one request at a time on the IntentService worker thread. Its static helpers
 * are shared: AudioCacheLoader and AudioCacheUpdater use reply, and AudioCacheUpdater also uses
 * write and startInForeground. onDestroy raises the volatile cancelled flag, which onHandleIntent
 * checks before writing.
 */
package com.dralerio.toplagumalaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * files directory and answers SAVED, CANCELLED (the service was destroyed before the write began)
 * or ERROR, echoing the request's extras. Started as a foreground service, so every start
 * request calls startForeground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.example.toplagumalaysia.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A minimal notification on the cache service's "audio_cache" channel. */
    static void startInForeground(android.app.Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /** Writes the cache to the named file in the files directory. */
    static boolean write(Context context, String filename, AudioCacheMap cache) {
        // MODE_PRIVATE replaces any earlier file of that name; a failure while opening or
        // serializing, including an object that cannot be serialized, returns false.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(cache);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends the named broadcast of the given class's prefix with the request's extras. */
    static void reply(Context context, String prefix, String name, Intent request) {
        Intent intent = new Intent(prefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the answer to its request, for
        // example by FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, before the request is queued for the
        // worker.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.toplagumalaysia.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result;
        // A name with no registered cache is answered as ERROR, and nothing is written.
        if (cache == null) result = "ERROR";
        else if (cancelled) result = "CANCELLED";
        else result = write(this, filename, cache) ? "SAVED" : "ERROR";
        reply(this, PREFIX, result, intent);
    }
}
