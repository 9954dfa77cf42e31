/*
 * Gives the app's display name: its label resource when one is set, else the package name, since
 * labelRes is 0 when the label is not a resource.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;

/** The app's name, through the id of its label. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(final Context context, final int appId) {
        return appId > 0 ? context.getString(appId) : context.getPackageName();
    }
}
