/*
 * A serializable record of one cached source: a flag, a file name, a status from the Status enum
 * and two counters, all public fields whose defaults mean nothing is cached yet.
 */
package com.dralerio.toplagumalaysia;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download and playback status of a source URL, whether its
 * file is held in the cache (pinned), the file's name inside the cache folder, its size and the
 * saved playback position.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed, so serialized items stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean pinned;
    public String fileName = "";
    public Status status = Status.NONE;
    public int size;
    public int position;

    /** A new item that stands for "not in the cache". */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
