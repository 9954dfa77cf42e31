package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

/** Stand-in for the ad network's settings: no ad network is set, so only the placement names stand here. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
