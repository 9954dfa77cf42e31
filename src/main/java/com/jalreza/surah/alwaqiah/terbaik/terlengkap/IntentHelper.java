package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links in other apps: store links, web addresses and the app's own screens. */
public final class IntentHelper {
    static final String MARKET_GOOGLE = "google";
    static final String MARKET_AMAZON = "amazon";
    static final String MARKET_ALTERNATE = "alternate";

    /** The store this build is published in. */
    static String market = MARKET_GOOGLE;

    private IntentHelper() {
    }

    public static boolean isAmazonMarket() {
        return MARKET_AMAZON.equals(market);
    }

    public static boolean isAlternateMarket() {
        return MARKET_ALTERNATE.equals(market);
    }

    /** The id= parameter of a store link such as "details?id=com.example", or "" when it has none. */
    public static String extractAppId(final String link) {
        final String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The alternate store's address for a store link, or null when the link names no app. */
    public static String getAlternateMarketUri(final Context context, final String link) {
        final String id = extractAppId(link);
        return id.length() > 0 ? "market://details?id=" + id : null;
    }

    /** Views uri, or webUri when no app takes uri. */
    public static void openUri(final Context context, final String uri, final String webUri) {
        try {
            startView(context, uri);
        } catch (ActivityNotFoundException e) {
            startView(context, webUri);
        }
    }

    private static void startView(final Context context, final String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
