/*
 * Keeps per-URL cache state (status, pinned flag, file name, size, playback position) in an
 * insertion-ordered map that works as a bounded first-in-first-out store. item creates missing
 * entries, and dropOldest evicts from the front, deleting evicted files under getCachePath. Reads
 * and writes take the map's lock, while setStatus calls the statusListener after releasing it.
 * mergeFrom folds another map in, and serialization holds the lock so a writing thread gets a
 * consistent snapshot.
 */
package com.dralerio.toplagumalaysia;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by source URL, oldest first. It holds at most maxEntries: adding one more
 * drops the oldest, deletes its cached file and tells the DeleteListener. Every status change goes
 * to the statusListener. The saver and loader write and read it whole (Serializable); the
 * listeners are not saved. Methods are synchronized because the saver writes it on its own thread.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Told when the file of a dropped entry has been deleted, or could not be. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /** The shared empty map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    transient CacheManager.StatusListener statusListener;
    transient DeleteListener deleteListener;

    private final int maxEntries;
    /**
     * Insertion order is what makes the first entry the oldest; putting an existing key again does
     * not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** The entry of the key, made (and the oldest dropped if the map is full) when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Eviction runs after the put: with maxEntries 3 and three entries, a fourth key first
            // makes four entries, then the oldest is removed.
            dropOldest();
        }
        return item;
    }

    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            String fileName = oldest.getValue().fileName;
            // An entry without a file name is dropped with no file work and no listener call; the
            // same holds when its file is already gone.
            if (fileName != null && fileName.length() > 0) {
                File file = new File(getCachePath(), fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(oldest.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry of the key, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called outside the lock, so a listener that calls back into the map or blocks does not
        // keep other threads out.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        // Pinning an unknown key creates its entry, which may evict the oldest one.
        item(key).pinned = cached;
    }

    /** The full path of the key's file in the cache folder, or "" when it has no file name. */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        if (fileName == null || fileName.length() == 0) return "";
        return new File(getCachePath(), fileName).getPath();
    }

    /** The cache folder: the app's own folder on external storage. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dralerio.toplagumalaysia/cache/audio").getPath();
    }

    /**
     * A file name in the cache folder for the URL: the hash of the URL, then the last part of its
     * path with only letters, digits, '.', '-' and '_' kept.
     */
    public String makeFileName(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            item(key).size = size;
        }
        setStatus(key, status);
    }

    /** Sets the saved playback position of an entry; a URL without an entry is left alone. */
    public synchronized void setPosition(String key, int position) {
        // Unlike the other setters this uses items.get, so it never creates an entry or triggers
        // eviction.
        CacheItem item = items.get(key);
        if (item != null) item.position = position;
    }

    /** Copies the other map's entries into this one; they replace entries of the same URL. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Removing first makes the merged entry the newest in order, where a bare put
                // would keep its old place; the CacheItem objects are the other map's own, not
                // copies.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        // Merging may push the count past maxEntries, so the oldest entries are trimmed once,
        // after all entries are in.
        dropOldest();
    }

    /**
     * Holding the lock during default serialization keeps another thread from changing items while
     * they are written.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
