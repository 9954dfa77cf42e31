/*
 * Static helpers for the links the HTML screens meet: the scheme tests decide how a link is
 * handled, and the string helpers decode and shorten links for display.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.net.Uri;

/** Tests and display forms of the links that the HTML screens handle. */
public final class UriUtils {
    /** The longest display text that abbreviate leaves whole. */
    static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /** An app link ("andromo://Screen/page.html") names one of the app's own screens. */
    public static boolean isAppUri(final Uri uri) {
        // The scheme test ignores case; a relative uri has a null scheme and gives false.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** Whether the WebView loads the link in place whatever the screen's setting for outside links. */
    public static boolean isLocalUrl(final Uri uri) {
        final String scheme = uri.getScheme();
        return "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme) || "data".equalsIgnoreCase(scheme);
    }

    public static String toDisplayString(final Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String abbreviate(final String text) {
        // Longer text keeps 39 characters plus an ellipsis, so the result is exactly 40
        // characters.
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** The tel: URI that the dialer takes, from "tel:123" or "tel://123". */
    public static Uri toDialUri(final Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // Removes every leading slash, so the number is the same whether or not the link used two
        // slashes.
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }
}
