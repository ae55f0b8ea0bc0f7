package com.dralerio.toplagumalaysia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Placeholder so Playlist compiles; the AudioService helper's file replaces it. */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
