/*
 * Static helpers that return a URI with its scheme in lower case, either always or only when the
 * caller's flags include FLAG_NORMALIZE_SCHEME.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.net.Uri;

/** Prepares the URIs that the HTML screens hand to other apps. */
public final class IntentBuilder {
    /** The one policy bit the callers' flags share: the scheme is made lower case for intent matching. */
    static final int FLAG_NORMALIZE_SCHEME = 0x1000;

    private IntentBuilder() {
    }

    public static Uri buildUri(final Uri uri, final int flags) {
        // Any other flag bits are ignored here.
        return (flags & FLAG_NORMALIZE_SCHEME) != 0 ? uri.normalizeScheme() : uri;
    }

    /** The URI that an outside app opens for a link the WebView does not load. */
    public static Uri toExternalUri(final Uri uri) {
        return uri.normalizeScheme();
    }
}
