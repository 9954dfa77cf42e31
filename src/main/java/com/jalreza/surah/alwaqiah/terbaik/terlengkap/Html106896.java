/*
 * Hosts one WebView screen that shows either a bundled asset page named by the launching intent,
 * the state saved before a restart, or a start URL from resources, with JavaScript, DOM storage,
 * cookies and zoom turned on. onCreate configures the view and attaches two inner helpers.
 * WebPageClient decides for every navigation whether the page loads in place or goes to another
 * app, and offers a retry dialog when the main page fails. WebChromeDelegate grows database quota
 * and answers geolocation prompts. The activity fields are shared by both helpers: loadingUrl and
 * pageLoading drive the refresh item, resumed gates the error dialog, and the pending location
 * callback and origin carry a prompt across the runtime permission request to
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

public class Html106896 extends AndromoActivity
{
   /**
    * Assigned in onCreate and set to null by onDestroy and onRenderProcessGone, so later callers
    * check it for null before use.
    */
   WebView webView;
   /**
    * Stays null until onCreateOptionsMenu runs; while a page loads its action view is kept
    * expanded.
    */
   MenuItem refreshItem;
   int sentinel = -1;
   /**
    * True between onResume and onPause; handleLoadError only builds its dialog while this is true.
    */
   private boolean resumed;
   private int pendingIndex = -1;
   /**
    * When true, sms and smsto links skip their own branch in shouldOverride and are handled by the
    * external-link branch instead.
    */
   private boolean externalLinks = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
    * can still show the loading state.
    */
   private boolean pageLoading = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and whether location prompts can ever
    * be granted.
    */
   private boolean geolocationEnabled = false;
   /**
    * A single flag that drives five zoom and viewport settings in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Set together with pendingLocationOrigin whenever location permissions must be requested, then
    * answered and cleared in onRequestPermissionsResult.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;
   /**
    * Both permissions are requested together under request code 1, which
    * onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
   private static AdGate adHelper = new AdGate();
   /**
    * Holds the last page URL that started loading, excluding about:blank; refresh, retry and error
    * matching all use it.
    */
   private String loadingUrl;

   /**
    * Calls a public no-argument WebView method by name through reflection. A missing method, an
    * access failure or an exception thrown inside the call is swallowed, so lifecycle callbacks
    * never fail here. Nothing happens once the view has been released.
    */
   private void invokeWebViewMethod(String name)
   {
      if (webView != null)
      {
         try
         {
            WebView.class.getMethod(name).invoke(webView);
         }
         catch (NoSuchMethodException e)
         {
         }
         catch (IllegalAccessException e)
         {
         }
         catch (InvocationTargetException e)
         {
         }
      }
   }

   public @Override
   final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   protected @Override final String getArchiveName() { return "HTML Archive"; }



   protected @Override final String getActivityTitle()
   {
      return getString(R.string.Html106896_activity_title);
   }

   protected @Override final boolean isAdEnabled()
   {
      return adHelper.isEnabled(this, "none");
   }

   protected @Override final void setContentLayout()
   {
      setContentView(R.layout.webview_main);
   }


   /**
    * Runs the base ad loading first, then fills the content placement in contentAdLayout.
    */
   public @Override final void loadAds()
   {
      super.loadAds();
      AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

   /**
    * An expanded refresh action view is how a running load is shown; before the menu exists this
    * does nothing.
    */
   protected final void showRefreshItem()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
      }
   }

   public @Override void onBackPressed()
   {
      super.onBackPressed();
   }


   public @Override void onCreate(Bundle savedInstanceState)
   {
      String navPage = "";
      super.onCreate(savedInstanceState);
      applyTitle(R.string.Html106896_activity_title);


      // The cookie sync instance must exist before onResume, onPause and onPageFinished call
      // CookieSyncManager.getInstance().
      CookieSyncManager.createInstance(this);

      webView = findViewById(R.id.webView1);

      webView.setWebChromeClient(new WebChromeDelegate());
      // Geolocation is switched on in the view only when the flag allows it; the prompt handler
      // checks the same flag.
      if (geolocationEnabled)
      {
         webView.getSettings().setGeolocationEnabled(true);
      }

      webView.setWebViewClient(new WebPageClient());

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);

      webView.getSettings().setDatabaseEnabled(true);
      // Database files go under the app's own data directory, built from the package name.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // Mixed-content mode and third-party cookie calls exist only from API 21, so they are
      // skipped on older devices.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (android.os.Build.VERSION.SDK_INT > 7)
      {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      // With zoomEnabled true, pinch zoom works while on-screen buttons stay hidden, and pages use
      // a wide viewport scaled down to fit the screen.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Hands each download to any app that can view the URL with its MIME type; when no activity
      // matches, IntentHelper.openUrl is tried instead.
      webView.setDownloadListener(new DownloadListener()
      {
         public @Override final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
                  final long contentLength)
         {
            final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            downloadIntent.setDataAndType(Uri.parse(url), mimetype);
            try
            {
               startActivity(downloadIntent);
            }
            catch (final ActivityNotFoundException e)
            {
               IntentHelper.openUrl(webView.getContext(), url);
            }
         }
      });

      Intent intent = getIntent();
      if (intent != null)
      {
         navPage = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.NAVIGATION_PAGE");
      }
      // A null or empty extra counts as absent. The intent extra wins over saved state, and saved
      // state wins over the default start URL.
      if (navPage != null && !navPage.equals(""))
      {
         String prefix = "file:///android_asset/Html106896";
         String url = prefix + navPage;
         webView.loadUrl(url);
      }
      else if (savedInstanceState != null)
      {
         webView.restoreState(savedInstanceState);
      }
      else
      {
         webView.loadUrl(getString(R.string.Html106896_webview_content));
      }
      AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }



   /**
    * If a load began before the menu was built, the refresh item is expanded straight away so the
    * loading state is not missed.
    */
   public @Override boolean onCreateOptionsMenu(Menu menu)
   {

      android.view.MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      refreshItem = menu.findItem(R.id.refresh);
      if (pageLoading)
      {
         showRefreshItem();
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * The WebView is destroyed before the base teardown and the field is set to null, so any later
    * callback sees that it is gone.
    */
   public @Override void onDestroy()
   {
      if (webView != null)
      {
         webView.destroy();
         webView = null;
      }
      super.onDestroy();
   }

   /**
    * The back key steps through WebView history first and leaves the activity only when there is
    * nothing to go back to.
    */
   public @Override boolean onKeyDown(final int keyCode, final KeyEvent event)
   {
      if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
      {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   public @Override boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         // Reloads loadingUrl rather than calling reload(), because after a failure the view shows
         // about:blank, which is never stored there; refresh therefore retries the page that
         // failed.
         case R.id.refresh:
            if (webView != null)
            {
               if (loadingUrl != null)
               {
                  webView.loadUrl(loadingUrl);
               }
               else
               {
                  webView.reload();
               }
            }
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Pauses the WebView and stops cookie syncing; clearing resumed stops error dialogs from
    * appearing while the activity is in the background.
    */
   public @Override void onPause()
   {
      super.onPause();
      invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   public @Override void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Request code 1 matches the location requests made by WebChromeDelegate. An empty results
      // array, as when the request is interrupted, counts as denied, and a single denied entry
      // makes the whole result denied. The final false asks WebView not to remember the answer;
      // both pending fields are then cleared.
      if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null)
      {
         boolean granted = false;
         if (grantResults.length > 0)
         {
            granted = true;
            for (int result : grantResults)
            {
               if (result != PackageManager.PERMISSION_GRANTED)
               {
                  granted = false;
                  break;
               }
            }
         }
         pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
         pendingLocationCallback = null;
         pendingLocationOrigin = null;
      }
      else
      {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * Mirrors onPause in reverse: resumes the WebView, restarts cookie syncing, and allows error
    * dialogs again.
    */
   public @Override void onResume()
   {
      super.onResume();
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   public @Override void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (webView != null)
      {
         // Saves the back and forward list that onCreate restores when no navigation extra is
         // given.
         webView.saveState(outState);
      }
   }

   public @Override void onStart()
   {
      super.onStart();
   }

   public @Override void onStop()
   {
      super.onStop();
   }

   /**
    * Routes every navigation through shouldOverride, tracks load state for the refresh item, and
    * turns failures of the main page into a blank page plus a retry dialog.
    */
   final class WebPageClient extends WebViewClient
   {
      /**
       * Last URL this client handled or handed to another app; when the view navigates to
       * about:blank, that URL is replayed.
       */
      String lastUrl = "";


      private void handleLoadError(WebView view, String url)
      {
         // Only a failure of the page in loadingUrl counts; failures for other URLs, such as page
         // resources, do not match and are ignored.
         if (loadingUrl != null && loadingUrl.equals(url))
         {
            // Replacing the broken page with about:blank keeps loadingUrl unchanged, because
            // onPageStarted skips blank pages.
            view.loadUrl("about:blank");
            // Didn't load, most likely cause is no connection
            if (resumed && !isFinishing())
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(Html106896.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
               {
                  public @Override final void onClick(final DialogInterface dialog, final int which)
                  {
                     // loadingUrl is read when Retry is tapped, not when the dialog was built.
                     if (loadingUrl != null)
                     {
                        view.loadUrl(loadingUrl);
                     }
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                  public @Override final void onClick(final DialogInterface dialog, final int which)
                  {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }

      /**
       * Records lastUrl before trying, so it is updated even when no app can take the link; any
       * exception shows a toast and returns false.
       */
      private boolean launchExternalIntent(final Uri webUrl, final String scheme)
      {
         lastUrl = webUrl.toString();
         try
         {
            final Intent intent = IntentHelper.createIntent(webUrl, scheme);
            startActivity(intent);
            return true;
         }
         catch (final Exception e)
         {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returns true when the navigation was consumed here and false to let the WebView load it.
       * The scheme branches come before the externalLinks branch, so app, tel, mailto, geo, market
       * and vnd.youtube links always go to other apps whatever that flag says.
       */
      private boolean shouldOverride(final WebView view, final Uri webUrl)
      {
         final String scheme = webUrl.getScheme();
         final String webUrlString = webUrl.toString();
         // App links are consumed even when they cannot be opened; the user then only sees a
         // toast.
         if (UriUtils.isAppUri(webUrl))
         {
            if (!IntentHelper.openAppLink(Html106896.this, webUrl))
            {
               // could not open the link
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUrl)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = webUrl.toString();
            return true;
         }
         else if ("tel".equals(scheme))
         {
            // start dialer activity
            final Uri uri = IntentBuilder.buildUri(UriUtils.toDialUri(webUrl), 5432);
            // Dial intents only fill in the number and never place a call; without a dialer a
            // toast is shown.
            startIntentOrToast(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            return true;
         }
         else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
         {
            // start sms activity
            final Uri uri = IntentBuilder.buildUri(webUrl, 5432);
            launchExternalIntent(uri, scheme);
            return true;
         }
         else if ("mailto".equals(scheme))
         {
            // start email activity
            final Uri uri = IntentBuilder.buildUri(webUrl, 5418);
            startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
            return true;
         }
         else if ("geo".equals(scheme))
         {
            // start map activity
            final Uri uri = IntentBuilder.buildUri(webUrl, 5418);
            startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
            return true;
         }
         else if ("market".equals(scheme))
         {
            // start market activity
            final Uri uri = IntentBuilder.buildUri(webUrl, 5432);
            startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            return true;
         }
         else if ("vnd.youtube".equals(scheme))
         {
            // start youtube activity
            final Uri uri = IntentBuilder.buildUri(webUrl, 5383);
            startIntentOrToast(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
            return true;
         }
         else if (externalLinks)
         {
            // open the link outside the WebView
            Uri uri = null;
            // Non-local URLs are converted and opened outside and then consumed, while local URLs
            // load in the WebView. If anything throws, a toast names the best string available
            // (the local URL, the converted URI, or the original) and the navigation is still
            // consumed.
            try
            {
               if (!UriUtils.isLocalUrl(webUrl))
               {
                  uri = IntentBuilder.toExternalUri(webUrl);
                  final String uriString = uri.toString();
                  try
                  {
                     IntentHelper.openUrl(view.getContext(), uriString);
                  }
                  catch (final ActivityNotFoundException e)
                  {
                     // failed to start browser activity
                     Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
                  lastUrl = uriString;
                  return true;
               }
               else
               {
                  // load it in the WebView
                  lastUrl = webUrlString;
                  return false;
               }
            }
            catch (final Exception e)
            {
               if (UriUtils.isLocalUrl(webUrl))
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.abbreviate(UriUtils.toDisplayString(webUrl))), Toast.LENGTH_SHORT)
                        .show();
                  lastUrl = webUrlString;
                  return true;
               }
               if (uri != null)
               {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                  lastUrl = uri.toString();
                  return true;
               }
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUrl)), Toast.LENGTH_SHORT).show();
               lastUrl = webUrlString;
               return true;
            }
         }
         else if ("file:///android_asset/webkit/".equals(webUrlString))
         {
            // This exact asset URL loads in place without touching lastUrl.
            return false;
         }
         else if ("about:blank".equalsIgnoreCase(webUrlString))
         {
            // Navigating to about:blank replays lastUrl instead of showing a blank page. If its
            // scheme is one of the listed special ones, it is dispatched again through
            // shouldOverride (lastUrl "tel:123" reopens the dialer); otherwise it is loaded in the
            // view. Either way the blank navigation itself is consumed.
            final Uri uri = Uri.parse(lastUrl);
            boolean isLastUriSpecial = false;
            if (uri != null)
            {
               final String lastScheme = uri.getScheme();
               if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
                        || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
               {
                  isLastUriSpecial = true;
               }
            }
            if (isLastUriSpecial)
            {
               shouldOverride(view, uri);
            }
            else
            {
               view.loadUrl(lastUrl);
            }
            return true;
         }
         else
         {
            // Ordinary URLs are recorded and left for the WebView to load.
            lastUrl = webUrlString;
            return false;
         }
      }

      /**
       * Records lastUrl first, then starts the given action. On any failure it shows the toast
       * only when toastStringId is not 0, and returns false.
       */
      private boolean startIntentOrToast(final String action, final Uri webUri, final int toastStringId)
      {
         lastUrl = webUri.toString();
         try
         {
            final Intent intent = new Intent(action, webUri);
            startActivity(intent);
            return true;
         }
         catch (final Exception e)
         {
            if (toastStringId != 0)
            {
               Toast.makeText(getApplicationContext(), toastStringId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      public @Override void onLoadResource(WebView view, String url)
      {
      }

      public @Override void onPageFinished(WebView view, String url)
      {
         // Ends the loading state, collapses the refresh item and flushes cookies to storage.
         pageLoading = false;
         if (refreshItem != null)
         {
            MenuItemCompat.collapseActionView(refreshItem);
         }
         CookieSyncManager.getInstance().sync();
         if (url.equals("about:blank"))
         {
            // Clearing history on the blank page leaves canGoBack false, so the next back key in
            // onKeyDown leaves the activity.
            view.clearHistory();
         }
      }

      public @Override void onPageStarted(WebView view, String url, Bitmap favicon)
      {
         // about:blank is not stored, so refresh and retry keep pointing at the real page.
         if (!url.equals("about:blank"))
         {
            loadingUrl = url;
         }
         pageLoading = true;
         showRefreshItem();
      }

      /**
       * Older callback that reports only the main page failure; it feeds the same URL-matching
       * check as the newer overload.
       */
      @SuppressWarnings("deprecation")
      public @Override void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
         handleLoadError(view, failingUrl);
      }

      /**
       * Newer callback, which is also called for page resources; handleLoadError's match against
       * loadingUrl filters those out.
       */
      @TargetApi(24)
      public @Override final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
      {
         error.getErrorCode();
         handleLoadError(view, request.getUrl().toString());
      }

      /**
       * Returning true tells the system the app has dealt with the crashed renderer, so the app
       * process is not killed; the dead WebView is destroyed and released.
       */
      public @Override boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
      {
         // The WebView's render process is gone, so release the WebView
         if (webView != null)
         {
            webView.destroy();
            webView = null;
         }
         return true;
      }

      public @Override WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(24)
      public @Override final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
         // Both overloads end in shouldOverride, so link handling behaves the same on every API
         // level.
         return shouldOverride(view, request.getUrl());
      }

      @SuppressWarnings("null")
      public @Override boolean shouldOverrideUrlLoading(WebView view, String url)
      {
         // A null or empty URL is consumed without loading and stored as lastUrl.
         if (url == null || url.equals(""))
         {
            lastUrl = url;
            return true;
         }
         return shouldOverride(view, Uri.parse(url));
      }
   }

   /**
    * Answers storage quota requests and geolocation prompts from page scripts.
    */
   final class WebChromeDelegate extends WebChromeClient
   {
      public @Override final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
               long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
      {
         // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
         quotaUpdater.updateQuota(2 * estimatedSize);
      }

      /**
       * Grants at once when both location permissions are already held, and refuses outright when
       * geolocation is disabled. Otherwise the callback is parked in the activity fields and the
       * runtime request is made, with a rationale dialog first when the system asks for one.
       */
      public @Override void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
      {
         if (geolocationEnabled)
         { // Geolocation is enabled - check or request location permissions
            boolean hasLocationPermissions = ContextCompat.checkSelfPermission(Html106896.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                     && ContextCompat.checkSelfPermission(Html106896.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasLocationPermissions)
            {
               callback.invoke(origin, true, false);
            }
            else
            {
               pendingLocationCallback = callback;
               pendingLocationOrigin = origin;
               // Requests directly unless either permission needs a rationale. In the dialog, OK
               // makes the request, while Cancel or dismissing the dialog denies the page without
               // any request.
               if (!(ActivityCompat.shouldShowRequestPermissionRationale(Html106896.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat
                        .shouldShowRequestPermissionRationale(Html106896.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
               {
                  ActivityCompat.requestPermissions(Html106896.this, locationPermissions, 1);
               }
               else
               {
                  final String rationale = getString(R.string.location_permission_request);
                  final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                  {
                     public @Override final void onClick(DialogInterface dialog, int which)
                     {
                        switch (which)
                        {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html106896.this, locationPermissions, 1);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                              break;
                        }
                     }
                  };
                  final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                  {
                     public @Override final void onCancel(DialogInterface dialog)
                     {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                     }
                  };
                  final AlertDialog.Builder dialog = new AlertDialog.Builder(Html106896.this);
                  dialog.setMessage(rationale).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener)
                           .setOnCancelListener(cancelListener).create().show();
               }
            }
         }
         else
         { // Geolocation is not enabled, so do not allow it
            callback.invoke(origin, false, false);
         }
      }
   }
}
