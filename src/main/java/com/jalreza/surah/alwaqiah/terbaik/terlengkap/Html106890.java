/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, else a saved
 * WebView state, else a default URL from resources. PageWebViewClient intercepts each navigation:
 * it sends tel, mailto, geo, market, vnd.youtube, app links and other schemes to outside
 * activities, and hands local URLs back to the WebView. ChromeClient grows the database quota and
 * handles geolocation prompts through runtime permissions. Activity fields hold the shared state:
 * lastUrl drives refresh and error retry, loading and refreshItem drive the refresh action view,
 * and resumed controls the error dialog. A geolocation callback and its origin wait in fields
 * until onRequestPermissionsResult answers them.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html106890 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	int pendingIndex = -1;
	private int pendingFlags = -1;
	/**
	 * Set by onPageStarted for every URL except about:blank, so it still names the failed page
	 * after handleError swaps in about:blank; refresh and the Retry button reload it.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; handleError shows its dialog only while this is true.
	 */
	private boolean resumed;
	/**
	 * Static, so every instance of this activity shares one gate.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	// Private Methods
	private void callWebViewMethod(String name) {
		// Finds a public no-argument WebView method by name through reflection and calls it. A
		// missing method, an access failure or an exception thrown inside the call are all
		// swallowed, so the caller never sees an exception. It does nothing once webView has been
		// nulled.
		if (webView != null) {
			// Invoke the named no-argument WebView method, if it exists
			final Method method;
			// The labelled block lets the NoSuchMethodException path skip the invoke without a
			// flag, and keeps the final method variable definitely assigned where it is used.
			methodInvoker: {
				try {
					// noinspection JavaReflectionMemberAccess
					method = WebView.class.getMethod(name);
				} catch (NoSuchMethodException ignored) {
					// noinspection UnnecessaryJumpStatement
					break methodInvoker;
				}
				try {
					method.invoke(webView);
				} catch (IllegalAccessException ignored) {
				} catch (InvocationTargetException ignored) {
				}
			}
		}
	}

	@Override
	protected final boolean isAdEnabled() {
		return adGate.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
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
		return getString(R.string.Html106890_activity_title);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Does nothing until onCreateOptionsMenu sets refreshItem; onCreateOptionsMenu calls it again
	 * if a load is already under way.
	 */
	protected final void markRefreshStarted() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	// Activity Lifecycle
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTitle(R.string.Html106890_activity_title);

		// Creates the sync manager that the later getInstance() calls in onResume, onPause and
		// onPageFinished rely on.
		CookieSyncManager.createInstance(this);

		// Initialize WebChromeClient

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Fields are initialised before onCreate runs, and geolocationEnabled starts as false, so
		// this branch is skipped and ChromeClient denies every prompt.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		// Initialize WebViewClient

		webView.setWebViewClient(new PageWebViewClient());

		// Initialize WebView

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the path from the package name, giving "/data/data/<package>/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and the per-WebView third-party cookie setting exist only from API
		// 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			// noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all the zoom and viewport settings together, while the on-screen zoom
		// buttons stay hidden whatever its value.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to an ACTION_VIEW intent with its URL and MIME type. If no activity
		// accepts that pair, it falls back to IntentHelper.openUrl with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the check below allows
			// for.
			pageName = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.NAVIGATION_PAGE");
		}

		if (pageName != null && !pageName.equals("")) {
			String url = "file:///android_asset/Html106890" + pageName;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restores the back/forward list that onSaveInstanceState stored.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html106890_webview_content));
		}

		AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so that onPageStarted and onPageFinished can expand and collapse the refresh view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			markRefreshStarted();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Destroys the WebView before super and nulls the field, so the null checks in onKeyDown,
	 * onOptionsItemSelected, onSaveInstanceState and callWebViewMethod skip it afterwards.
	 */
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refresh prefers lastUrl over reload(): after an error the view shows about:blank, and
	 * reload() would only reload that blank page. The item is consumed even when the WebView is
	 * gone.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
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

	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private final static String[] LOCATION_PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION" };

	// Geolocation permission callback
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Set together with geoCallback when a runtime request is needed, and cleared once that
	 * request is answered.
	 */
	private String geoOrigin = null;

	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie sync. Clearing resumed stops
		// handleError from showing dialogs while the activity is in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		// Only request code 1 with a waiting callback is handled here. Approval needs a non-empty
		// result array in which every entry is granted: {GRANTED, DENIED} gives false, and an
		// empty array from a cancelled request gives false. The final false tells the WebView not
		// to retain the decision.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean approved = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						approved = false;
						break;
					}
				}
			} else {
				approved = false;
			}
			geoCallback.invoke(geoOrigin, approved, false);
			// Cleared so that a later result with code 1 is not delivered to a stale callback.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * While this is true, the sms/smsto branch in handleUrl is skipped, and those schemes go
	 * through the unknown-scheme branch instead.
	 */
	private boolean openUnknownSchemes = true; // Whether we should try to
												// automatically open unknown
												// schemes
	private boolean loading = false; // Whether the page is being loaded
	private boolean geolocationEnabled = false; // Whether the geolocation api
												// is enabled
	private boolean zoomEnabled = true; // Whether zoom controls are used

	// Classes
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// Order of decisions: if the feature is off, deny; if both permissions are already
			// granted, allow; otherwise park the callback and either show a rationale dialog or
			// request the permissions directly, with the answer arriving in
			// onRequestPermissionsResult.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Allow right away if both location permissions are already
			// granted
			if (ContextCompat.checkSelfPermission(Html106890.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html106890.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Request permission
			geoCallback = callback;
			// Kept so that the dialog listeners and onRequestPermissionsResult can answer the
			// WebView later.
			geoOrigin = origin;

			// Display rationale if we can
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html106890.this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html106890.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
				final String rationale = getString(R.string.location_permission_request);

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positive requests the permissions and leaves the answer to
						// onRequestPermissionsResult; negative denies at once, and cancelling the
						// dialog also denies through cancelListener.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Html106890.this, LOCATION_PERMISSIONS, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE :
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				final AlertDialog dialog = new AlertDialog.Builder(Html106890.this).setMessage(rationale)
						.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener).create();
				dialog.show();
				return;
			}

			// Request the permission
			ActivityCompat.requestPermissions(Html106890.this, LOCATION_PERMISSIONS, 1);
		}
	}

	final class PageWebViewClient extends WebViewClient {
		String lastNavigatedUrl = "";

		/**
		 * Errors for any URL other than lastUrl, such as a failed subresource, are ignored.
		 * Loading about:blank does not overwrite lastUrl, because onPageStarted skips it, so Retry
		 * and refresh still target the failed page. onPageFinished then clears the history so Back
		 * does not land on the blank page.
		 */
		private void handleError(final WebView view, final String failingUrl) {
			// Only handle our last page
			if (lastUrl == null || !lastUrl.equals(failingUrl))
				return;

			// Replace the web view with about:blank so it stops trying to load
			// the URL it was trying to load
			view.loadUrl("about:blank");

			// Display an error if the web view is in a state in which it will
			// accept one
			if (resumed && !isFinishing()) {
				// Display dialog
				final AlertDialog.Builder builder = new AlertDialog.Builder(Html106890.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if (lastUrl != null) {
							view.loadUrl(lastUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * Handles a URL the web view is about to load.
		 * 
		 * @param view
		 *            - the associated WebView
		 * @param uri
		 *            - the URI of the resource that was clicked
		 * @return true if the event was handled, false otherwise
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			// Returning true consumes the navigation so the WebView does not load it; false lets
			// the WebView load it. Most branches record lastNavigatedUrl, which the about:blank
			// branch uses to return to the previous target. The named schemes are checked before
			// the unknown-scheme branch so that each one gets its own failure message.
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Perform an action based on the scheme
			if (UriUtils.isAppUri(uri)) {
				// Internal URIs, handled by the app itself

				if (!IntentHelper.openAppLink(Html106890.this, uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastNavigatedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Dial phone number

				startIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available
				);
				return true;
			} else if (!openUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Create SMS

				openIntent(IntentBuilder.buildUri(uri, 5432),
						scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Send email

				startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
						R.string.no_email_clients_configured
				);
				return true;
			} else if ("geo".equals(scheme)) {
				// View map location

				startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location
				);
				return true;
			} else if ("market".equals(scheme)) {
				// View location in Google Play

				startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link
				);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// View YouTube

				startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url
				);
				return true;
			} else if (openUnknownSchemes) {
				//
				// Try to select a package and open externally
				//

				Uri newUri = null;
				String newUrl = null;
				openExternally: {
					try {
						if (UriUtils.isLocalUrl(uri)) {
							// Let the webview handle it
							lastNavigatedUrl = url;
							return false;
						}
						newUri = IntentBuilder.toExternalUri(uri);
						newUrl = newUri.toString();
					} catch (Exception ignored1) {
						break openExternally;
					}
					try {
						try {
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e2) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						// Consume event
						lastNavigatedUrl = newUrl;
						return true;
					} catch (Exception ignored2) {
					}
				}

				if (UriUtils.isLocalUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.abbreviate(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					final String message;
					// If conversion worked but opening threw something other than
					// ActivityNotFoundException, the toast names the converted URI and that URI is
					// recorded instead of the original.
					if (newUri != null) {
						message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
						lastNavigatedUrl = newUrl;
						return true;
					} else {
						message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					}
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				lastNavigatedUrl = url;

				// Consume event
				return true;
			} else {
				// Let the webview handle it
				if ("about:blank".equalsIgnoreCase(url)) {
					// Go back to the last navigated URL
					final Uri lastUri = Uri.parse(lastNavigatedUrl);
					boolean isLastUriSpecial = false;
					if (lastUri != null) {
						final String lastScheme = lastUri.getScheme();
						isLastUriSpecial = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme);
					}
					if (isLastUriSpecial) {
						// Handle last URL
						handleUrl(view, lastUri);
					} else {
						// Load last URL
						view.loadUrl(lastNavigatedUrl);
					}

					// Consume event
					return true;
				} else if ("file:///android_asset/webkit/".equals(url)) {
					// This URL is not an error - it shouldn't be reported
					return false;
				} else {
					// The internal webkit asset URL above is not recorded, so lastNavigatedUrl
					// keeps pointing at the previous page.
					lastNavigatedUrl = url;
					return false;
				}
			}
		}

		/**
		 * Tries to open the specified intent.
		 * 
		 * @param action
		 *            - the action to perform
		 * @param uri
		 *            - the URI to open
		 * @param notFoundResource
		 *            - the resource of the error string to display if no
		 *            application is found
		 * @return true if the activity was started, false otherwise
		 */
		private boolean startIntent(final String action, final Uri uri, final int notFoundResource) {
			// Records the target before trying it. Any exception, not only a missing activity,
			// becomes a toast unless the resource is 0. handleUrl ignores the return value and
			// consumes the event either way.
			lastNavigatedUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);

				// Consume event
				return true;
			} catch (Exception e) {
				// Display error
				if (notFoundResource != 0) {
					Toast.makeText(getApplicationContext(), notFoundResource, Toast.LENGTH_SHORT).show();
				}

				// Not consumed
				return false;
			}
		}

		/**
		 * Invokes the specified scheme.
		 * 
		 * @param uri
		 *            - the uri to open
		 * @return - true if the event was consumed, false otherwise
		 */
		private boolean openIntent(Uri uri, String schemeName) {
			// Record last
			lastNavigatedUrl = uri.toString();
			// Any failure to build or start the intent shows the generic no-app toast.
			try {
				// Create intent
				Intent intent = IntentHelper.createIntent(uri, schemeName);

				// Invoke
				startActivity(intent);

				// Consume event
				return true;
			} catch (Exception e) {
				// Display error
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				// Not consumed
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView webview, String url) {

		}

		@Override
		public final void onPageFinished(WebView webView, String url) {
			// Ends the loading state, collapses the refresh view and writes the cookies to
			// storage.
			loading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				webView.clearHistory();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that handleError's placeholder never replaces the page
			// that retry should reload.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loading = true;
			markRefreshStarted();
		}

		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {
			// Older callback with the failing URL as a string; both overloads go through
			// handleError.
			handleError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(final WebView view, final WebResourceRequest request,
				final WebResourceError error) {
			error.getErrorCode();
			// The API 24 callback takes the failing URL from the request.
			handleError(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, final RenderProcessGoneDetail detail) {
			// Destroys and nulls the activity's WebView and returns true, telling the system the
			// crash was handled so the app process is not killed. Later lifecycle calls then see
			// null and skip the WebView.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// The API 24 overload already has a Uri; the older overload below parses its string
			// first.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is recorded and consumed without loading anything.
			if (url == null || url.equals("")) {
				lastNavigatedUrl = url;
				return true;
			}
			final Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}
}
