/*
 * Checks the web-view screens under Robolectric by driving the WebViewClient, WebChromeClient and
 * download listener each screen installs on R.id.webView1, rather than loading real pages. Helpers
 * open a fully set-up screen, read the URL its view last loaded, feed a link to the client as a
 * click, and pop the next intent the application started. Together the tests cover which asset
 * page is shown, state restore, refresh and back, loss of the renderer, link routing by scheme,
 * toasts when no app can take a link, retry after a load error, geolocation, downloads, and the
 * options menu.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {
    /**
     * Prefix shared by the navigation-page extra name and the screens' class names.
     */
    private static final String PACKAGE = "com.jalreza.surah.alwaqiah.terbaik.terlengkap";
    /**
     * The page Html106890 shows when no navigation-page extra is given; the error test expects it
     * to stay loaded after a sub-resource fails.
     */
    private static final String HOME = "file:///android_asset/Html106890/index.html";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T open(final Class<T> screen, final Intent intent) {
        // setup runs the whole start-up sequence to a resumed, visible screen, so the web view and
        // its clients are in place before the tests touch them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(final Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(final Activity activity) {
        // The client the screen set on its web view; calling it directly stands in for real
        // navigation.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static String loaded(final Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static boolean click(final Activity activity, final String url) {
        // true means the screen took over the link itself; false leaves the web view to load it.
        return client(activity).shouldOverrideUrlLoading(webView(activity), url);
    }

    private Intent next() {
        // Pops the oldest started intent not yet read, or null when none was started; that null is
        // how tests prove a link started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Installs a browser: an app that views https links of no given type. */
    private void installBrowser() {
        final ComponentName browser = new ComponentName("a.browser", "a.browser.Main");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Having a scheme but no type, this filter matches an untyped https view intent but not
        // one that sets a MIME type, which is what lets the download test tell its two intents
        // apart.
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void showsTheNavigationPageAndRestoresState() {
        // The extra's path is appended to the screen's own asset folder, so page2.html is loaded
        // in place of index.html.
        final Intent intent = new Intent(app, Html106890.class).putExtra(PACKAGE + ".NAVIGATION_PAGE", "/page2.html");
        final ActivityController<Html106890> controller = Robolectric.buildActivity(Html106890.class, intent).setup();
        assertEquals("file:///android_asset/Html106890/page2.html", loaded(controller.get()));
        assertEquals("Surah Al-Waqiah", controller.get().getTitle().toString());

        final Bundle state = new Bundle();
        final Html106890 first = open(Html106890.class, new Intent(app, Html106890.class));
        // A pushed history entry gives the saved state a page other than home, so the restored
        // screen's original URL proves the state was used.
        shadowOf(webView(first)).pushEntryToHistory("file:///android_asset/Html106890/page2.html");
        first.onSaveInstanceState(state);
        final Html106890 restored = Robolectric.buildActivity(Html106890.class, new Intent(app, Html106890.class)).setup(state).get();
        assertEquals("file:///android_asset/Html106890/page2.html", webView(restored).getOriginalUrl());
    }

    @Test
    public void refreshReloadsTheLastUrlAndBackWalksHistory() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        // The started page is recorded; loading a blank page afterwards shows that Refresh reloads
        // the recorded page and not whatever is currently shown.
        client(home).onPageStarted(webView(home), "file:///android_asset/Html106890/page2.html", null);
        webView(home).loadUrl("about:blank");
        assertTrue(OptionsMenu.select(home, "Refresh"));
        assertEquals("file:///android_asset/Html106890/page2.html", loaded(home));

        shadowOf(webView(home)).setCanGoBack(true);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());
        shadowOf(webView(home)).setCanGoBack(false);
        // With no history left, the back key must not call goBack again, so the count stays at 1.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        final Class<?>[] screens = {Html106890.class, Html106891.class, Html106892.class, Html106894.class, Html106896.class};
        for (Class<?> screen : screens) {
            final Activity activity = open(screen.asSubclass(Activity.class), new Intent(app, screen));
            // Returning true marks the renderer loss as handled; the back key pressed and released
            // afterwards must then finish each of the five screens.
            assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void linksStartTheirIntents() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        // The app's own scheme names the target screen as its host; the rest of the address
        // becomes the navigation-page extra.
        assertTrue(click(home, "andromo://Html106891/index.html"));
        Intent started = next();
        assertEquals(new ComponentName(app, Html106891.class), started.getComponent());
        assertEquals("/index.html", started.getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));

        // The slashes after the scheme are dropped from the dial intent's data, leaving the plain
        // number.
        assertTrue(click(home, "tel://0123"));
        started = next();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:0123", started.getDataString());

        // Mail, map, market and video links go out as view intents whose data is the link
        // unchanged.
        final String[] viewed = {"mailto:info@example.com", "geo:0,0?q=Mecca", "market://details?id=a.b", "vnd.youtube:abc"};
        for (String url : viewed) {
            assertTrue(click(home, url));
            started = next();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // The upper-case scheme reaches the started intent in lower case.
        assertTrue(click(home, "SMS:0123"));
        assertEquals("sms:0123", next().getDataString());
        assertTrue(click(home, "https://example.com/x"));
        assertEquals("https://example.com/x", next().getDataString());

        // A link to the screen's own asset page is left to the web view.
        assertFalse(click(home, "file:///android_asset/Html106890/page2.html"));
        // An empty link is still reported as handled, yet no intent is started.
        assertTrue(click(home, ""));
        assertNull(next());
    }

    @Test
    public void linksWithoutAnAppToastTheirText() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        // With this on, starting an intent no installed app resolves fails, so each case below
        // shows the message the screen toasts instead; the link doubles as the assertion message.
        shadowOf(app).checkActivities(true);
        // An unknown scheme gets the generic text; an unknown screen name on the app's own scheme
        // gets a failure naming the link.
        final String[][] cases = {
                {"tel:0123", "No dialer is available."},
                {"mailto:a@example.com", "No email clients are configured."},
                {"geo:1,2", "No app found to open the map location."},
                {"market://details?id=a.b", "No app found to open the market link."},
                {"vnd.youtube:abc", "No app found to open the link."},
                {"foo:bar", "No app found to open the link."},
                {"andromo://NoSuchScreen", "Failed to open andromo://NoSuchScreen"},
        };
        for (String[] c : cases) {
            assertTrue(click(home, c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loadErrorOfTheShownPageOffersRetry() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        // The numeric loopback address is used only as a page URL string; its error is reported by
        // hand, as nothing is fetched.
        final String page = "http://127.0.0.1:9/page.html";
        client(home).onPageStarted(webView(home), page, null);
        // The failing address is a sub-resource, not the started page, so the home page stays
        // loaded and no dialog appears.
        client(home).onReceivedError(webView(home), WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/logo.png");
        assertEquals(HOME, loaded(home));
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself blanks the view and shows a retry dialog.
        client(home).onReceivedError(webView(home), WebViewClient.ERROR_CONNECT, "refused", page);
        assertEquals("about:blank", loaded(home));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handling goes through a message on the main looper, so the looper is
        // idled before checking that the page was reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, loaded(home));
    }

    @Test
    public void geolocationIsDeniedWhileOff() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        // Holds the callback's answer; it stays null if the prompt is never answered, so comparing
        // with FALSE tells a denial apart from no answer.
        final AtomicReference<Boolean> allowed = new AtomicReference<>();
        shadowOf(webView(home)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed.set(allow);
                    }
                });
        assertEquals(Boolean.FALSE, allowed.get());
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseTheBrowser() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        final String url = "https://example.com/recitation.mp3";
        // With activity checks off, every intent counts as started, so the first attempt is the
        // one that carries the download's type.
        shadowOf(webView(home)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        Intent started = next();
        assertEquals("audio/mpeg", started.getType());

        shadowOf(app).checkActivities(true);
        // Now only the untyped https browser resolves, so the screen must fall back to a view
        // intent without a type.
        installBrowser();
        shadowOf(webView(home)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
        started = next();
        assertNull(started.getType());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void navigationMenuOpensEveryScreenAndTheStore() {
        final Html106890 home = open(Html106890.class, new Intent(app, Html106890.class));
        // Each menu title maps to the simple class name of the screen it opens; the last entry
        // reopens this very screen.
        final String[][] entries = {{"Audio", "Audio425823"}, {"Arabic Text", "Html106891"}, {"Translation", "Html106892"},
                {"Virtues", "Html106894"}, {"About", "Html106896"}, {"Surah Al-Waqiah", "Html106890"}};
        for (String[] entry : entries) {
            assertTrue(OptionsMenu.select(home, entry[0]));
            assertEquals(PACKAGE + "." + entry[1], next().getComponent().getClassName());
        }
        // The rating entry starts a market details intent whose id is the app's package.
        assertTrue(OptionsMenu.select(home, "Rate This App"));
        assertEquals("market://details?id=" + PACKAGE, next().getDataString());
    }

    @Test
    public void otherScreensShowTheirPagesAndHandleLinks() {
        // Each of the four other screens loads its own asset index page and routes links the same
        // way as the home screen.
        final Class<?>[] screens = {Html106891.class, Html106892.class, Html106894.class, Html106896.class};
        for (Class<?> screen : screens) {
            final String name = screen.getSimpleName();
            final Activity activity = open(screen.asSubclass(Activity.class), new Intent(app, screen));
            assertEquals(name, "file:///android_asset/" + name + "/index.html", loaded(activity));

            assertTrue(name, click(activity, "andromo://Html106890/page2.html"));
            assertEquals(name, "/page2.html", next().getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));
            assertTrue(name, click(activity, "mailto:a@example.com"));
            assertEquals(name, "mailto:a@example.com", next().getDataString());
            // A link to the screen's own index page is left to the web view.
            assertFalse(name, click(activity, "file:///android_asset/" + name + "/index.html"));
        }
    }

    @Test
    public void screensThatKeepWebLinksReplayTheLastLinkOnBlank() {
        final Html106896 about = open(Html106896.class, new Intent(app, Html106896.class));
        // This screen keeps web links in its view: false, and no intent is started.
        assertFalse(click(about, "https://example.com/"));
        assertNull(next());
        assertTrue(click(about, "tel:0123"));
        next();
        // A blank page is reported as handled, and the last link the screen handled is started
        // again as a new intent.
        assertTrue(click(about, "about:blank"));
        assertEquals("tel:0123", next().getDataString());
    }
}
