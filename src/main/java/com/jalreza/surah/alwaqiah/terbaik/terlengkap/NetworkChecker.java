/*
 * Answers connectivity questions from a ConnectivityManager that init stores once. Until init
 * runs, both queries report no network, because the active network reads as null.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a network, through the connectivity service of the context it was given. */
public final class NetworkChecker {
    private static ConnectivityManager connectivity;

    private NetworkChecker() {
    }

    static void init(final Context context) {
        // The application context is used so the static field does not hold on to a shorter-lived
        // Activity.
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    /** A network is there, connected or about to be. */
    public static boolean isAvailable() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    /** A network is connected and can pass data. */
    public static boolean isOnline() {
        final NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
