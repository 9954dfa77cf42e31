/*
 * Shows bundled HTML pages in a WebView inside an ad-supported activity, sending special link
 * schemes (tel, sms, mailto, geo, market, vnd.youtube and app links) to other apps through intents
 * and keeping ordinary pages in the view. WebClient makes each navigation decision in
 * handleUrlOverride and tracks currentUrl and lastUrl, which let it replace a failed page with
 * about:blank, offer a retry and later reopen the right target. ChromeClient answers storage quota
 * and location prompts, parking a location callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. The lifecycle methods forward pause and resume to the
 * WebView, start and stop cookie sync, and set the resumed flag that decides whether the error
 * dialog may appear. onCreate must run before the other callbacks, because it creates the
 * CookieSyncManager instance and sets up the WebView they use.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

public class Html106894 extends AndromoActivity {
    WebView webView;
    int lastIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrlOverride hands every non-local URL to an outside app. Nothing in this
     * class assigns it, so it stays false as declared.
     */
    private boolean externalOpen = false;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Together with geoOrigin, holds a pending WebView location request between the prompt and the
     * permission result. onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected final String getArchiveName() {
        return "HTML Archive";
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html106894_activity_title);
    }

    /**
     * Static, so one AdGate is shared by every instance of this activity.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();
    @Override
    protected final boolean isAdEnabled() {
        return accessChecker.isEnabled(this, "none");
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * After the base ads, loads the content-placement ad into contentAdLayout. onCreate also loads
     * this same placement into that layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        
        AdConfig.AdPlacement placement;
        LinearLayout layout;
        
        placement = AdConfig.AdPlacement.CONTENT;
        layout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout, placement);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
     * failures are swallowed, so a missing method makes the call a no-op. It is also skipped when
     * webView is null after a render crash or onDestroy.
     */
    @SuppressWarnings("deprecation")
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    
    /**
     * The URL of the last page that started loading, with about:blank excluded. Error handling
     * uses it to ignore subresource failures, and refresh and retry use it to reload the real
     * page.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. Only then may handleLoadError show its dialog.
     */
    private boolean resumed;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it to show progress
     * when the menu is built in the middle of a load.
     */
    private boolean loading = false;
    MenuItem refreshItem;
    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
     * The item stays null until onCreateOptionsMenu runs, so earlier calls do nothing.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    
    final class WebClient extends WebViewClient {
        /**
         * The target of the most recent navigation decision, whether it was handed to another app
         * or loaded here. The about:blank branch uses it to resume after an error page. It starts
         * empty.
         */
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, so about:blank recovery can replay it. On
         * failure it shows a toast and returns false, but callers ignore the result and still
         * report the URL as handled.
         */
        private boolean launchIntent(Uri uri, String title) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, title);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Works like launchActivity's sibling launchIntent, but builds a plain action intent. An
         * errorMessageId of 0 suppresses the toast on failure.
         */
        private boolean launchActivity(String action, Uri data, int errorMessageId) {
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the app consumed the navigation, so the WebView must not load it, and
         * false to let the WebView load it. Checks run in a fixed order: app URIs, then fixed
         * schemes, then external mode, then the asset and about:blank special cases, then a plain
         * load. For example, a mailto link becomes an ACTION_VIEW intent and returns true, so the
         * view stays on its page. An https page with externalOpen false sets lastUrl and returns
         * false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String urlScheme = uri.getScheme();
            String urlString = uri.toString();

            Uri intentUri = null;
            String intentUriString = null;
            
            // A failed app link only shows a toast. lastUrl is set either way, so the navigation
            // still counts as handled.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openAppLink(Html106894.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(urlScheme)) {
                // The URI is converted to a dial form and opened with ACTION_DIAL, which opens the
                // dialer without placing a call.
                launchActivity(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalOpen && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                launchIntent(IntentBuilder.buildUri(uri, 5432), urlScheme);
                return true;
            } else if ("mailto".equals(urlScheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(urlScheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(urlScheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, local URLs still load in the view, and all others are converted
            // and opened in an outside app. An exception during conversion drops to the error
            // branch below.
            if (externalOpen) {
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // intentUri is set before openUrl, so if a later step throws, the error branch
                    // knows the conversion succeeded and can report the converted URI.
                    intentUri = IntentBuilder.toExternalUri(uri);
                    intentUriString = intentUri.toString();

                    // Launch the URI
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUriString;
                    return true;
                } catch (Exception e) {
                    // falls through to the error message below
                }

                // Chooses the failure message. A local URL gets an abbreviated display string. A
                // converted URI is toasted directly and becomes lastUrl. Anything else shows the
                // original URI.
                String errorMessage;
                
                if (UriUtils.isLocalUrl(uri)) {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.abbreviate(UriUtils.toDisplayString(uri)));
                } else if (intentUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = intentUriString;
                    return true;
                } else {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                }

                Toast.makeText(
                        getApplicationContext(),
                        errorMessage, Toast.LENGTH_SHORT).show();

                lastUrl = urlString;

                return true;
            }

            // The asset webkit root is left for the WebView to load itself.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastUrlOverriden = false;

                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    // Matches lastUrl's scheme against the handed-off schemes listed here.
                    List<String> overriddenSchemes = Arrays.asList("andromo", "tel", "mailto", "geo", "market", "vnd.youtube", "sms", "smsto");
                    lastUrlOverriden = overriddenSchemes.contains(lastUriScheme);
                }

                if (lastUrlOverriden) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            lastUrl = urlString;
            return false;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        /**
         * On API 24 and later the request's URL goes through the same decision logic.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state and collapses the refresh indicator, then syncs cookies to
            // storage.
            loading = false; if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank page finishes means the back key in onKeyDown cannot
            // step back through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that retry and refresh still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true; updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            view.loadUrl("about:blank");

            if (resumed && !isFinishing()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html106894.this);

                alertBuilder.setTitle("No Internet connection");
                alertBuilder.setMessage("Please check your connection and try again.");
                alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            // currentUrl still holds the failed page, because onPageStarted
                            // skipped about:blank.
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }

        /**
         * Destroys the crashed WebView and clears the field. Returning true tells WebView the
         * crash was handled. Later uses such as onKeyDown, refresh, invokeWebViewMethod,
         * onSaveInstanceState and onDestroy check webView for null.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The render process has been killed. Let's clean all references to
            // this webView instance and return true to indicate that we handled the termination.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }
    
    
    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                  long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. Example: an estimate of 5 MB requests a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled stays false as declared, so requests reach the final else and are
            // denied. When it is enabled and both permissions are already held, access is allowed
            // without retaining the decision. Otherwise the callback is stored, and either a
            // rationale dialog is shown or the permissions are requested directly.
            if (geolocationEnabled) {
                // Check for location permission
                if (ContextCompat.checkSelfPermission(Html106894.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Html106894.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html106894.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html106894.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 routes the result to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html106894.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the request at once.
                                        // Cancelling the dialog does the same below.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html106894.this);
                        builder.setMessage(getString(R.string.location_permission_request)).setPositiveButton(
                                android.R.string.ok, listener).setNegativeButton(
                                android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html106894.this, locationPermissions, 1);
                    }
                } else {
                    // We already have the necessary permissions
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
    
    
    /**
     * Fixed settings read by onCreate and by the location prompt. Nothing in this class changes
     * them.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) { //	ON CREATE
        super.onCreate(savedInstanceState);
        
        applyTitle(R.string.Html106894_activity_title);
        
        // Creates the CookieSyncManager instance that onPageFinished, onPause and onResume obtain
        // through getInstance.
        CookieSyncManager.createInstance(this);
        
        webView  = findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new WebClient());

        // Enables JavaScript and lets it open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);

        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, compatibility mode lets a secure page load some insecure
            // content, and third-party cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Every zoom setting follows zoomEnabled. The on-screen zoom buttons are hidden, while
        // pinch zoom stays available when zoom is enabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to a viewer app for the URL's MIME type. If none exists, the URL is
        // opened through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long accetLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                
                try {
					startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                	IntentHelper.openUrl(webView.getContext(), url);
				}
            }
        });
        
        // The start page is chosen in this order: the navigation extra, then saved state, then the
        // default content string. A missing extra leaves navPage null, and the null check below
        // covers that.
        final Intent mainActivityIntent = getIntent();
        String navPage = "";
        if (mainActivityIntent != null) {
            navPage = mainActivityIntent.getStringExtra( "com.jalreza.surah.alwaqiah.terbaik.terlengkap.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
        	// The extra is appended directly to the asset prefix, so it must carry its own
        	// separator. Example: an extra of "/a.html" yields the prefix followed by "/a.html".
        	final String url = "file:///android_asset/Html106894" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html106894_webview_content));
        }
        
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the indicator is expanded now,
        // because onPageStarted found no item to update.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy and then cleared, so later null checks
        // skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first. The activity handles the key only when there is
        // nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Loads currentUrl rather than calling reload(), because after an error the view
                // is showing about:blank, and reload would only reload the blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie sync and clears resumed, so no error dialog appears
        // while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // location permission request result
            case 1: {
                // With no pending location request, the result is left to the base class.
                if (geoCallback == null || geoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                boolean permissionsGranted = false;

                // Access is granted only when at least one result arrived and every result is
                // PERMISSION_GRANTED. An empty array, as when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0) {
                    permissionsGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            break;
                        }
                    }
                }

                geoCallback.invoke(geoOrigin, permissionsGranted, false);

                // The callback is answered once and then cleared, so a repeated result falls
                // through to the base class.
                geoCallback = null;
                geoOrigin = null;

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes, cookie sync restarts, and error dialogs are
        // allowed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        if (webView != null) {
            // Saves the WebView's back and forward list, which onCreate restores when no
            // navigation extra is supplied.
            webView.saveState(outState);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
}
