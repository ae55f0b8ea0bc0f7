/*
 * Deserializes an AudioCacheMap from the app's private files and publishes it to
 * AudioCacheService, handling one request at a time on the IntentService worker thread and
 * replying by local broadcast. The static read is shared with AudioCacheUpdater. onDestroy raises
 * the volatile cancelled flag, which the worker checks after reading.
 */
package com.dralerio.toplagumalaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the files directory, registers it under that name
 * (AudioCacheService.registerCache) and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * destroyed while reading) or ERROR, echoing the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.example.toplagumalaysia.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads a cache written by AudioCacheSaver.write; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            // A file holding the wrong kind of object also fails as an IOException, so callers
            // need only tell a missing file from a bad one.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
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
        String result;
        try {
            AudioCacheMap cache = read(this, filename);
            // A read that finishes after onDestroy is dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException extends
            // it; otherwise a missing file would report ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, PREFIX, result, intent);
    }
}
