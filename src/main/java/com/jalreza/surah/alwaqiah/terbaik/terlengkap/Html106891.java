/*
 * Shows HTML content in a WebView inside an ad-capable activity. It loads a bundled asset page, a
 * restored state or a configured URL, and sends links with special schemes to other apps through
 * intents. UrlWebViewClient decides for each navigation whether the WebView or an intent handles
 * it, and records the target so a later about:blank navigation can replay it. lastUrl is set in
 * onPageStarted and reused by the error-dialog retry and the refresh menu item. geoCallback and
 * geoOrigin hold a pending geolocation prompt between LocationChromeClient and
 * onRequestPermissionsResult.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html106891 extends AndromoActivity {

    /**
     * Answers the WebView's storage-quota and geolocation prompts. A geolocation prompt is
     * answered at once when possible; otherwise its callback and origin are parked in activity
     * fields until a dialog button or the permission result answers it.
     */
    final class LocationChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(
            String url, String databaseIdentifier, long currentQuota, long estimatedSize,
            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Ignores the current quota and grants twice the page's estimate, e.g. an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // With geolocation off, the page is denied without storing anything, so no later
            // permission result can answer it.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Approval needs both permissions. Passing false as the retain flag means the WebView
            // asks again on the next request instead of remembering the answer.
            boolean hasFineLocation = ContextCompat.checkSelfPermission(Html106891.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(Html106891.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Are the system permissions already enabled?
            if (hasFineLocation && hasCoarseLocation) {
                callback.invoke(origin, true, false);
                return;
            }

            // Save off the callback and origin
            geoCallback = callback;
            // Stored because the answer arrives asynchronously; a second prompt before the first
            // is answered overwrites these fields.
            geoOrigin = origin;

            // Show rationale to the user when android recommends it
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html106891.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html106891.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // The rationale dialog runs before the system prompt, and only when Android
                // reports it should be shown for either permission.
                String message = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK defers the answer to onRequestPermissionsResult; Cancel denies at
                        // once using the stored callback.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the Android permissions
                                ActivityCompat.requestPermissions(Html106891.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside tap also counts as a denial, so the page's
                // request is not left without an answer.
                DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Html106891.this);
                builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListner)
                    .create()
                    .show();
                return;
            }

            // Request the Android permissions
            ActivityCompat.requestPermissions(Html106891.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
        }
    }

    /**
     * Routes each navigation either to the WebView or to an intent. It records the last target in
     * lastLoadedUrl, and when an about:blank navigation is seen it re-runs that target.
     */
    final class UrlWebViewClient extends WebViewClient {
        String lastLoadedUrl = "";

        /**
         * Only failures of the page last started (lastUrl) raise a dialog. A failing subresource
         * such as an image has a different URL and is ignored.
         */
        private void showErrorDialog(final WebView view, String url) {
            if (lastUrl == null || !lastUrl.equals(url)) {
                return;
            }

            // The blank page replaces the WebView's own error page. onPageFinished then wipes the
            // history once about:blank has loaded.
            view.loadUrl("about:blank");

            // resumed is false after onPause, and isFinishing guards a closing activity, so no
            // dialog is shown over an inactive window.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder b = new AlertDialog.Builder(Html106891.this);
                b.setTitle("No Internet connection");
                b.setMessage("Please check your connection and try again.");
                b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // onPageStarted never stores about:blank in lastUrl, so Retry reloads the
                        // failed page rather than the blank one.
                        if (lastUrl != null)
                            view.loadUrl(lastUrl);
                    }
                });
                b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = b.create();
                dialog.show();
            }
        }

        /**
         * Records the target before starting, so an about:blank navigation can relaunch it. Any
         * exception becomes an optional toast (skipped when the resource id is 0) and a false
         * result, which the callers ignore.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorNotFoundToast) {
            lastLoadedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e)
            {
                if (errorNotFoundToast != 0) {
                    Toast.makeText(getApplicationContext(), errorNotFoundToast, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Like launchActionIntent, but IntentHelper builds the intent from the URI and scheme, and
         * a failure always shows the same no-app toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the WebView must not load the URI itself. The order of checks matters:
         * app URIs and the fixed schemes win before the externalUrlHandling split. For example,
         * sms links are caught here only while externalUrlHandling is false; otherwise they fall
         * into the external branch.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // App-specific URIs are always consumed, even when opening fails and only a toast is
            // shown.
            if (UriUtils.isAppUri(uri)) {
                // handle URL in an Andromo-specific (not normal web URL) manner
                if (!IntentHelper.openAppLink(Html106891.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // handle telephone link
                launchActionIntent(
                    Intent.ACTION_DIAL,
                    IntentBuilder.buildUri(UriUtils.toDialUri(uri), 5432),
                    R.string.dialer_not_available
                );
                return true;
            } else if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // handle SMS link with dedicated Intent
                launchUriIntent(
                    IntentBuilder.buildUri(uri, 5432),
                    scheme
                );
                return true;
            } else if ("mailto".equals(scheme)) {
                // handle mail with dedicated Intent
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5418),
                    R.string.no_email_clients_configured
                );
                return true;
            } else if ("geo".equals(scheme)) {
                // handle map locations with dedicated Intent
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location
                );
                return true;
            } else if ("market".equals(scheme)) {
                // handle Android Market Intent
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link
                );
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // handle YouTube internal Intent
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url
                );
                return true;
            } else if (externalUrlHandling) {
                // In external mode, local URLs stay in the WebView and everything else is
                // converted by toExternalUri and handed to another app.
                Uri redirectUri = null;
                String url = null;
                try {
                    // URLs handled by this app are loaded into the Web view; all others are passed on
                    // to other apps.
                    if (UriUtils.isLocalUrl(uri)) {
                        lastLoadedUrl = urlString;
                        return false;
                    }

                    redirectUri = IntentBuilder.toExternalUri(uri);
                    url = redirectUri.toString();

                    // The URL is passed on to another app.
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = url;
                    return true;
                } catch(Exception e) {
                    // Report the URL that could not be opened.
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.abbreviate(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    } else if (redirectUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(redirectUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    }
                    return true;
                }
            } else {
                // In default mode the WebView loads every URL itself, except for the two special
                // cases handled first.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // about:blank acts as a reset signal. If the last target used an
                    // intent-handled scheme it is handled again, e.g. lastLoadedUrl "tel:123"
                    // reopens the dialer. Any other target, e.g. an http page, is loaded back into
                    // the WebView.
                    boolean isReplaceable = false;

                    Uri u = Uri.parse(lastLoadedUrl);
                    if (u != null) {
                        final String s = u.getScheme();
                        if ("andromo".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) || "market".equals(s) || "vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s)) {
                            isReplaceable = true;
                        }
                    }

                    if (isReplaceable) {
                        handleUrlOverride(view, u);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }

                    return true;
                } else {
                    // Ordinary URLs are recorded and left to the WebView (false).
                    lastLoadedUrl = urlString;
                    return false;
                }
            }
        }

        public void onLoadResource(WebView view, String url) {}

        /**
         * Ends the loading state and collapses the refresh item, flushes cookies to storage, and
         * wipes history after about:blank. After an error, the back key therefore falls through to
         * the activity, because canGoBack is false.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so lastUrl keeps pointing at the real page for Retry and
            // Refresh.
            if (!url.equals("about:blank"))
                lastUrl = url;

            pageLoading = true;
            showRefreshItem();
        }

        /**
         * The older error callback; both variants go through showErrorDialog, which filters by
         * URL.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            showErrorDialog(view, request.getUrl().toString());
        }

        /**
         * Destroys the activity's WebView and nulls the field, so onKeyDown, refresh,
         * onSaveInstanceState, onDestroy and invokeWebViewMethod skip it afterwards. Returning
         * true tells the system the app handled the crash, so the app process is not killed.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegates to the default, so no request is intercepted and every resource loads
            // normally.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * A null or empty URL is consumed (true) without loading; anything else is parsed and
         * routed the same way.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString == null || urlString.equals("")) {
                lastLoadedUrl = urlString;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(urlString));
        }
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the location request among other
     * permission results.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;
    /**
     * Both permissions are requested together, because geolocation is approved only when both are
     * granted.
     */
    private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance shares one gate; isAdEnabled queries it.
     */
    private static AndromoActivity.AdGate andromoHelper = new AndromoActivity.AdGate();
    /**
     * Chooses between the external-app branch and the default WebView branch in handleUrlOverride.
     */
    private boolean externalUrlHandling = false;
    private boolean geolocationEnabled = false;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Applied to the zoom, overview and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    private String lastUrl;
    private boolean pageLoading = false;
    private boolean resumed;
    int pageIndex = -1;
    private int loadedIndex = -1;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    WebView webView;

    /**
     * Calls a public no-argument WebView method by name through reflection, ignoring a missing
     * method or a failing call. It does nothing while webView is null, and is used to forward
     * onPause and onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getArchiveName() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html106891_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Ad display is decided by the shared AdGate for this activity with the "none" argument.
        return andromoHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Places the content ad into the layout's contentAdLayout slot after the base class has
        // loaded its own ads.
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Expands the refresh item's action view while a page loads; it is collapsed in
     * onPageFinished.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTitle(R.string.Html106891_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new LocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21+ mixed content is allowed in compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to an app that can view its MIME type; when none exists, the URL
        // is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        String navPage = "";
        if (intent != null) {
            navPage = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.NAVIGATION_PAGE");
        }

        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html106891" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html106891_webview_content));
        }
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.webview_options_menu, m);
        refreshItem = m.findItem(R.id.refresh);
        // If a page began loading before the menu existed, the refresh item catches up here.
        if (pageLoading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(m);
    }

    public void onDestroy() {
        // The WebView is destroyed and the field cleared before the base class tears down the
        // activity.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads lastUrl rather than calling reload(), because after an error the
                    // current page is about:blank. reload() is used only before any page has
                    // started.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        // Clearing resumed stops showErrorDialog from opening a dialog while the activity is in
        // the background.
        resumed = false;
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // Without a parked callback and origin there is nothing to answer, so the result is passed
        // to the base class.
        if(requestCode != REQUEST_LOCATION_PERMISSIONS || geoCallback == null || geoOrigin == null){
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as with an interrupted request, counts as a denial; otherwise
        // every entry must be granted.
        boolean permissionAccepted = grantResults.length > 0;

        if(grantResults.length > 0){
            for(int grantResultType : grantResults){
                if(grantResultType != PackageManager.PERMISSION_GRANTED){
                    permissionAccepted = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, permissionAccepted, false);

        // Cleared so a later result cannot answer the same prompt twice.
        geoCallback = null;
        geoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back-forward state is saved into the bundle that onCreate passes to
        // restoreState when no navigation extra is given.
        if (webView != null)
            webView.saveState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
