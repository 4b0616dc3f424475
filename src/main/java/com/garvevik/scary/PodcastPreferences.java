/*
 * Reads the player type from a private preferences file under the key PLAYER_TYPE; the class has
 * no instances.
 */
package com.garvevik.scary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.garvevik.scary.PodcastPreferences", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the saved text names no constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
