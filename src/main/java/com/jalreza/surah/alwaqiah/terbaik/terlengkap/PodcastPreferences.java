/*
 * Reads the player type from private preferences under PLAYER_TYPE and returns STREAM when nothing
 * is stored there.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;

/** The listener's audio settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        final String name = context.getSharedPreferences("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
