package com.mivorio.dev781143.app1039984;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, read from the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The mode stored under PLAYER_MODE, STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_MODE", PlayerMode.STREAM.name());
        return PlayerMode.valueOf(mode);
    }
}
