/*
 * Declares the cache operations a screen calls, nearly all keyed by a track's source URL: lookups
 * of an entry, its file name and path, setters for its cached flag, size and status, and starting
 * or cancelling its download. setCurrentCache and mergeAndDelete take a cache file name rather
 * than a URL, and StatusListener is the callback type for status changes.
 */
package com.dralerio.toplagumalaysia;

/**
 * What a screen uses of an audio cache: the current cache file, downloads, and the entries kept
 * by source URL.
 */
public interface CacheManager {

    /** Told of every status change of an entry, by its source URL. */
    interface StatusListener {
        void onStatusChanged(String fromUrl, CacheItem.Status status);
    }

    void setCurrentCache(String filename);

    boolean startDownload(String fromUrl);

    CacheItem getCacheItem(String fromUrl);

    boolean hasCacheItem(String fromUrl);

    boolean isFileCached(String fromUrl);

    String getFilePath(String fromUrl);

    String getFileNameOf(String fromUrl);

    String getCachePath();

    void setItemCached(String fromUrl, boolean cached);

    void setItemSize(String fromUrl, int itemSize);

    void setItemSizeAndStatus(String fromUrl, int itemSize, CacheItem.Status itemStatus);

    void setItemStatus(String fromUrl, CacheItem.Status itemStatus);

    void mergeAndDelete(String filename);

    boolean deleteCache(String fromUrl);

    void cancelDownload(String fromUrl);
}
