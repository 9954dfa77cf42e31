/*
 * Turns store links, web addresses and app links into started activities. Store links are parsed
 * for their id parameter. An app link becomes a class name under the app's package and goes
 * through reflection, which either starts an Activity or calls runIntent on a new instance. Plain
 * addresses are started as view intents in a new task, and a fallback address is tried when no app
 * takes the first. The mutable market field selects the store that the two predicates report.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Activity;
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
        // Adding a scheme lets Uri read a bare "details?id=x" as a hierarchical URI with a query;
        // for "details?id=com.example" the id is "com.example".
        final String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id != null ? id : "";
    }

    /** The alternate store's address for a store link, or null when the link names no app. */
    public static String getAlternateMarketUri(final Context context, final String link) {
        final String id = extractAppId(link);
        return id.length() > 0 ? "market://details?id=" + id : null;
    }

    static final String EXTRA_NAVIGATION_PAGE = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.NAVIGATION_PAGE";

    /**
     * Opens one of the app's screens by class name: an Activity is started, with page (when not
     * empty) in the NAVIGATION_PAGE extra; another class is created and its runIntent called.
     * Returns false when the class can't be opened.
     */
    public static boolean openScreen(final Context context, final String className, final String page) {
        try {
            // Needs a public no-argument constructor and a public runIntent(Context) for
            // non-Activity classes. Any reflective failure, including an exception thrown inside
            // runIntent, and any intent that no activity matches, is returned as false instead of
            // thrown.
            final Class<?> screen = Class.forName(className);
            if (Activity.class.isAssignableFrom(screen)) {
                final Intent intent = new Intent(context, screen);
                if (page != null && page.length() > 0) {
                    intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
                }
                context.startActivity(intent);
            } else {
                screen.getMethod("runIntent", Context.class).invoke(screen.newInstance(), context);
            }
            return true;
        } catch (ReflectiveOperationException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens an app link: its host names the screen, its path the page. */
    public static boolean openAppLink(final Context context, final Uri uri) {
        final String screen = uri.getHost();
        // A link with host "Settings" and path "/about" opens <package>.Settings with page
        // "/about"; a link without a host returns false.
        return screen != null && openScreen(context, context.getPackageName() + "." + screen, uri.getPath());
    }

    /** Views url in an outside app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(final Context context, final String url) {
        startView(context, url);
    }

    /** The intent for a scheme that the screens hand on: a message for sms and smsto, else a view. */
    public static Intent createIntent(final Uri uri, final String scheme) {
        // Every other scheme, null included, gets ACTION_VIEW.
        final boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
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
        // NEW_TASK lets this start an activity from a context that is not an Activity, such as an
        // application or service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
