package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad network's loader: no ad network is set, so no ad is shown and the ad layout stays empty. */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /** Would fetch fresh ads for the shown layouts; with no ad network there are none. */
    public static void refresh() {
    }
}
