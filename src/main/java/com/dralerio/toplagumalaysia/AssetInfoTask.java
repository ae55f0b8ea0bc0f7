/*
 * Reads a bundled asset's tags with a MediaMetadataRetriever on a background thread, using the
 * descriptor's offset and length. It then hands the TrackInfo to the listener on the main thread;
 * an asset the retriever cannot take yields null.
 */
package com.dralerio.toplagumalaysia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task closes the descriptor it is given.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            TrackInfo.release(retriever);
            return null;
        }
        finally {
            // The descriptor is closed on both the success and failure paths, after the retriever
            // has been given its data source.
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onInfoLoaded(result);
    }
}
