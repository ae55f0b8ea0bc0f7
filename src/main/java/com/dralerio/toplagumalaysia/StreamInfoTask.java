/*
 * Runs on AsyncTask's background thread. doInBackground points a MediaMetadataRetriever at the uri
 * in params[0] and hands it to TrackInfo.read, which extracts the tags and releases it.
 * onPostExecute then passes the result, which may be null, to the listener on the main thread.
 */
package com.dralerio.toplagumalaysia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes http(s) uris; the path form is for local files.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            // TrackInfo.read never sees a retriever that failed here, so it has to be released at
            // this point. Returning null tells the listener that no tags could be read.
            TrackInfo.release(retriever);
            return null;
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onInfoLoaded(result);
    }
}
