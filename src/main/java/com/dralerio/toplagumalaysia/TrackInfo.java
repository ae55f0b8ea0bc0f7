/*
 * Holds the artist, album and year tags read from a MediaMetadataRetriever. read extracts all
 * three and always releases the retriever. release is shared with callers such as StreamInfoTask,
 * which need to free a retriever that never reached read.
 */
package com.dralerio.toplagumalaysia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track file. A tag missing from the file is null.
 */
final class TrackInfo {

    final String artist;

    final String album;

    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set, then releases it. Gives null when
     * the file has none of the three tags.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A TrackInfo is built when any one tag exists. A file with only a year gives artist
            // and album as null.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        }
        finally {
            // The finally releases the retriever on the null return and also when an extract
            // throws. Callers must not use it again after read.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The IOException this release call declares is only printed, so no caller ever sees a
            // failure to release.
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
