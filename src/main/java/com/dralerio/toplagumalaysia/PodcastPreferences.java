/*
 * Turns the stored player-type string from the default shared preferences back into a PlayerType
 * constant.
 */
package com.dralerio.toplagumalaysia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // A missing key falls back to STREAM. valueOf throws IllegalArgumentException when the
        // stored string matches no constant, and the string is compared case-sensitively.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
