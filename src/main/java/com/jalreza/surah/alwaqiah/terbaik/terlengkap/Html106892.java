/*
 * Hosts one WebView screen that shows bundled HTML assets or a configured start page, and sends
 * link clicks either into the view or out to other apps. onCreate configures the WebView, picks
 * the first page from an intent extra, from saved state or from a string resource, and installs
 * ChromeClient and WebClient. WebClient keeps currentUrl and lastUrl up to date as pages start and
 * links are handled, and the refresh item and load-error retry both reload currentUrl.
 * ChromeClient stores a pending geolocation callback and origin, which onRequestPermissionsResult
 * answers once. The pause and resume callbacks pause and resume the WebView and cookie syncing,
 * and record whether the screen is in the foreground.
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Html106892 extends AndromoActivity {

	private int requestCode = -1;
	
	/**
	 * When true, handleUrl passes every non-local link that has no special scheme to another app,
	 * and the in-app sms branch is not taken.
	 */
	private boolean openExternally = true;
	
	/**
	 * Requested together under request code 1. onRequestPermissionsResult allows geolocation only
	 * when every returned result is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
												 Manifest.permission.ACCESS_COARSE_LOCATION};
	
	/**
	 * Static, so all instances of this screen share one ad gate.
	 */
	private static AdGate adHelper = new AdGate(); 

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
		return getString(R.string.Html106892_activity_title);
	}
	
	@Override
	protected final boolean isAdEnabled() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		// The base ads load first, then the content placement is filled into the layout's ad
		// container.
		super.loadAds();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout, AdConfig.AdPlacement.CONTENT); 
	}

	WebView webView;
	int selectedIndex = -1;
	/**
	 * True between onResume and onPause. handleLoadError shows its dialog only while this is true,
	 * so no dialog is built while the screen is in the background.
	 */
	private boolean resumed;

	/**
	 * Expands the refresh item's action view while a page loads, and onPageFinished collapses it
	 * again. It does nothing until onCreateOptionsMenu has stored the item.
	 */
	protected final void invalidateRefreshItem() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
    @Override 
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// getStringExtra can return null, which is why the check below tests for both null and
		// empty.
		String navigationPage = "";

		applyTitle(R.string.Html106892_activity_title);
		
		// The instance must exist before onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Page geolocation follows geolocationEnabled, and ChromeClient checks the same flag
		// before asking for location permissions.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From API 21 on, mixed http/https content runs in compatibility mode and third-party
		// cookies are accepted for this view.
		if(Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled turns pinch zoom, overview mode and wide viewport on or off together. The
		// on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// The WebView saves no downloads itself. Each one becomes an ACTION_VIEW intent carrying
		// the URL and MIME type, and when no activity accepts it the URL is handed to
		// IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
		        try {		        	
		    	    startActivity(intent);
		        }
		        catch(android.content.ActivityNotFoundException ex) {
		        	IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		Intent intent = getIntent();
		if(intent != null) {
			navigationPage = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.NAVIGATION_PAGE");		
		}
		
		if(navigationPage != null && !navigationPage.equals("")) {
			String pageUrl = "file:///android_asset/Html106892" + navigationPage;				
			webView.loadUrl(pageUrl);				
		}
		else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html106892_webview_content));
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout, AdConfig.AdPlacement.CONTENT); 

	}

	MenuItem refreshItem;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getMenuInflater();
    	menuInflater.inflate(R.menu.webview_options_menu, menu);
    	
    	// The item is kept so the page callbacks can toggle it. If a page is already loading when
    	// the menu is built, it is expanded at once.
    	refreshItem = menu.findItem(R.id.refresh);
    	if(pageLoading) {
    		invalidateRefreshItem();
    	}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		// The view is destroyed and then nulled, so later callbacks that check webView for null do
		// nothing.
		if(webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first. Only when no page remains to go back to does the
		// default handling close the screen.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if(webView != null) {
			// Loading currentUrl is preferred to reload() because after a load error the view
			// shows about:blank, which onPageStarted never stores. Loading currentUrl therefore
			// brings back the page that failed.
			if(currentUrl != null) {
				webView.loadUrl(currentUrl);
			}
			else {
				webView.reload();
			}
		}
		
		return true;
		
	}
		

	@Override
	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending geolocation prompt is handled here. An empty result
		// array counts as denied. The callback is answered once without retaining the choice, then
		// cleared so a later result cannot answer it again.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean grantedPermissions = true;
			if(grantResults.length > 0) {
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						grantedPermissions = false;
						break;
					}
				}
			}
			else {
				grantedPermissions = false;
			}
			geoCallback.invoke(geoOrigin, grantedPermissions, false /* retain */);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The saved history is what onCreate restores when no navigation extra is present.
    	if (webView != null) {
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

	// Invokes a no-argument WebView method by reflection, ignoring failures.
	private void callWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				// getMethod finds only public methods, inherited ones included. When the method is
				// absent on the running platform, the exception is swallowed and the call is
				// skipped.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException ex) {
				
			}
			catch (IllegalAccessException ex) {
				
			}
			catch (InvocationTargetException ex) {
				
			}
		}
	}

	/**
	 * Answers storage quota requests and geolocation prompts raised by page scripts.
	 */
	final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
												  long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);		
		}
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// Both permissions already granted: the origin is allowed at once, and the choice
				// is not retained.
				if(ContextCompat.checkSelfPermission(Html106892.this, Manifest.permission.ACCESS_FINE_LOCATION) 
						   == PackageManager.PERMISSION_GRANTED &&
				   ContextCompat.checkSelfPermission(Html106892.this, Manifest.permission.ACCESS_COARSE_LOCATION) 
						   == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored for onRequestPermissionsResult, and also for the dialog listeners
					// below, which read these fields rather than the parameters.
					geoCallback = callback;
					geoOrigin = origin;
					// When the system asks for a rationale, a dialog comes first. OK requests the
					// permissions, while Cancel or dismissing the dialog denies the origin at
					// once.
					if( ActivityCompat.shouldShowRequestPermissionRationale( Html106892.this, 
								   Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale( Html106892.this, 
					       		   Manifest.permission.ACCESS_COARSE_LOCATION)) {
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html106892.this, 
																		  locationPermissions, 1 /* requestCode */);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false /* retain */);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false /* retain */);
							}
						};
						String message = getString(R.string.location_permission_request);
						new AlertDialog.Builder(Html106892.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,     clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener).create().show();
					}
					else { 
						ActivityCompat.requestPermissions(Html106892.this, locationPermissions, 1 /* requestCode */);
					}		
				}
			}
			else {
				// With geolocation off, every prompt is denied without being retained.
				callback.invoke(origin, false /* allow */, false /* retain */);
			}
		}
	}
	
    /**
     * Last URL other than about:blank that began loading. Refresh, the error check and the Retry
     * button all use it.
     */
    private String currentUrl;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
	
	/**
	 * Decides for each navigation whether the WebView loads it or an intent handles it. lastUrl
	 * holds the most recent URL handled and is used to recover when about:blank is requested.
	 */
	final class WebClient extends WebViewClient {
		String lastUrl = "";
		@Override
		public final void onLoadResource(WebView view, String url) {
	    }
	    @Override
	    public final void onPageFinished(WebView view, String url) {
	    	pageLoading = false;
	    	if(refreshItem != null) {
	    		MenuItemCompat.collapseActionView(refreshItem);
	    	}
	    	// Cookies are flushed after each page so they persist across restarts.
	    	CookieSyncManager.getInstance().sync();
	    	// about:blank is loaded by handleLoadError. Clearing the back history here keeps Back
	    	// from returning through the blank page.
	    	if(url.equals("about:blank")) {
	    		view.clearHistory();
	    	}
	    }
	    @Override
	    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is skipped so that currentUrl still names the page that failed and can
	    	// be retried.
	    	if(!url.equals("about:blank")) {
	    		currentUrl = url;
	    	}
	    	pageLoading = true;
	    	invalidateRefreshItem();
		}
	    private void handleLoadError(final WebView view, String url) {
    		// Only errors for the page being shown are handled, and errors for other URLs such as
    		// sub-resources are ignored. The content is replaced with about:blank, and the dialog
    		// appears only while the screen is resumed and not finishing.
    		if(currentUrl != null && currentUrl.equals(url)) {
	    		view.loadUrl("about:blank");
	    		if(resumed && !isFinishing()) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(Html106892.this);
		    		builder.setTitle("No Internet connection");
		    		builder.setMessage("Please check your connection and try again.");
		    		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		    			@Override
		    		    public void onClick(DialogInterface dialog, int which) {
		    		    	if(currentUrl != null) {
		    		    		view.loadUrl(currentUrl);
		    		    	}
		    		    }
		    		});
		    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    			@Override 
		    		    public void onClick(DialogInterface dialog, int which) {
		    		        dialog.dismiss();
		    		    }
		    		});
		    		AlertDialog alert = builder.create();
		    		alert.show();
	    		}
    		}
	    }
	    @Override
	    public final void onReceivedError(final WebView view, int errorCode, String description, String url) {
	    	handleLoadError(view, url);
	    }
	    @TargetApi(24)
	    @Override
	    public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
	    	// The newer overload takes the failing URL from the request. Both overloads share
	    	// handleLoadError.
	    	int code = error.getErrorCode();
	    	String url = request.getUrl().toString();
	    	handleLoadError(view, url);
	    }
	    @Override
	    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	    	// When the renderer dies, the view is destroyed and true is returned so the app
	    	// process keeps running. From then on webView is null and the methods that check it do
	    	// nothing.
	    	if(webView != null) {
    			webView.destroy();
    			webView = null;
    		}
    		return true;
	    }
	    @Override
	    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }
	    /**
	     * lastUrl is recorded before launching. Any exception shows failureStringId as a toast,
	     * unless it is 0. The method returns whether the activity started.
	     */
	    private boolean startIntent(String action, Uri data, int failureStringId) {
			String intentUrl = data.toString();
			lastUrl = intentUrl;
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				if(failureStringId != 0) {
					Toast.makeText(getApplicationContext(), failureStringId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
	    }
	    /**
	     * Like startIntent, but IntentHelper builds the intent from the URI and messageKey, and a
	     * failure always shows the same toast.
	     */
	    private boolean startExternalIntent(Uri intentUri, String messageKey) {
			String intentUrl = intentUri.toString();
			lastUrl = intentUrl;
			try {
				Intent intent = IntentHelper.createIntent(intentUri, messageKey);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
	    }
	    /**
	     * Returns true when the WebView must not load the URI itself. The checks run in order: app
	     * links, tel, sms and smsto (only when openExternally is off), mailto, geo, market,
	     * vnd.youtube. After them come either external opening or the about:blank recovery, and
	     * finally loading in place.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
	    	
	    	String scheme = uri.getScheme();
	    	String uriString = uri.toString();
	    	
	    	if(UriUtils.isAppUri(uri)) {
				if(!IntentHelper.openAppLink(Html106892.this, uri)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
							Toast.LENGTH_SHORT).show();							
				}
				lastUrl = uri.toString();
				return true;
	    	}
	    	
	    	if("tel".equals(scheme)) {
				// The link becomes a dial URI and ACTION_DIAL opens the dialer with the number
				// without placing the call.
				Uri telUri = IntentBuilder.buildUri(UriUtils.toDialUri(uri), 5432);
	    		startIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
	    		return true;
	    	}

	    	if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri internalIntentUri = IntentBuilder.buildUri(uri, 5432);
	    		startExternalIntent(internalIntentUri, scheme);
	    		return true;
	    	}
			if("mailto".equals(scheme)) {
				Uri mailToUri = IntentBuilder.buildUri(uri, 5418);
	    		startIntent(Intent.ACTION_VIEW, mailToUri, R.string.no_email_clients_configured);
	    		return true;
	    	}
			if("geo".equals(scheme)) {
				Uri geoUri = IntentBuilder.buildUri(uri, 5418);
	    		startIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
	    		return true;
	    	}
			if("market".equals(scheme)) {
				Uri marketUri = IntentBuilder.buildUri(uri, 5432);
	    		startIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
	    		return true;
	    	}
			if("vnd.youtube".equals(scheme)) {
				Uri videoUri = IntentBuilder.buildUri(uri, 5383);
	    		startIntent(Intent.ACTION_VIEW, videoUri, R.string.no_app_found_to_open_url);
	    		return true;
	    	}
			if(openExternally) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
		    		// Local URLs are still loaded inside the view.
		    		if(UriUtils.isLocalUrl(uri)) {
		    			lastUrl = uriString;
		    			return false;
		    		}
					// The link is converted for an outside app. If no app accepts it, only a toast
					// is shown and the link is still consumed.
					intentUri = IntentBuilder.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					}
					catch(ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); 				
					}
					lastUrl = intentUrl;
					return true;
				}
				catch(Exception ex) {
					// A failure during conversion or opening is reported with the best URI
					// available. If the converted URI already exists, it is shown and stored in
					// lastUrl; otherwise the original is used. The link is consumed either way.
					String errorMessage;
					if(UriUtils.isLocalUrl(uri)) {
						errorMessage = getString(R.string.failed_to_open_url, 
							UriUtils.abbreviate(UriUtils.toDisplayString(uri)));
					}
					else if(intentUri != null) {
						errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
						Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					}
					else {
						errorMessage = getString(R.string.failed_to_open_url, 
								UriUtils.toDisplayString(uri));							
					}				
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;						
				}
	    	}			
		    // The asset webkit base page loads in the view as usual.
		    if ("file:///android_asset/webkit/".equals(uriString)) {
		    	return false;
		    }		    
		    // A request for about:blank replays lastUrl. If its scheme is one of the intent
		    // schemes, handleUrl runs on it again, so an earlier tel link reopens the dialer. Any
		    // other URL is loaded back into the view.
		    if ("about:blank".equalsIgnoreCase(uriString)) {
		    	boolean isIntentScheme = false;
	    		Uri previousUri = Uri.parse(lastUrl);
	    		if(previousUri != null) {
	    			String previousUriScheme = previousUri.getScheme(); 
		    		isIntentScheme = "andromo".equals(previousUriScheme) ||
		    			   			 "tel".equals(previousUriScheme) ||
		    			   			 "mailto".equals(previousUriScheme) ||
		    			   			 "geo".equals(previousUriScheme) ||
		    			   			 "market".equals(previousUriScheme) ||
		    			   			 "vnd.youtube".equals(previousUriScheme) ||
		    			   			 "sms".equals(previousUriScheme) ||
		    			   			 "smsto".equals(previousUriScheme);
	    		}
	    		if(isIntentScheme) {
	    			handleUrl(view, previousUri);
	    		}
	    		else {
	    			view.loadUrl(lastUrl);
	    		}
	    		return true;
		    }
		    // Ordinary links are recorded and left for the WebView to load.
		    lastUrl = uriString;
		    return false;
	    }
	    @TargetApi(24)
	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	Uri uri = request.getUrl();
	    	return handleUrl(view, uri);	    	
	    }
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Null or empty URLs are consumed so that nothing loads.
	    	if(url == null || url.equals("")) {
	    		lastUrl = url;
	    		return true;
	    	}
	    	else {
	    		Uri uri = Uri.parse(url);
	    		return handleUrl(view, uri);
	    	}
	    }
	}

}
