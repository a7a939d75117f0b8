/*
 * Reads the stored player type from the default shared preferences.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's playback settings. */
final class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; STREAM until one is chosen. */
    static PlayerType getPlayerType(Context context) {
        // The preference holds an int, and the default is STREAM's ordinal, so reordering
        // PlayerType's constants changes which type a missing setting maps to.
        return PlayerType.fromInt(PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }
}
