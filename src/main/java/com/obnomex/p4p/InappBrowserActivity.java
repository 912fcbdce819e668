/*
 * Hosts a WebView that shows either a URL or an HTML string passed in the launching Intent, under
 * a title line and a loading progress bar. The static openUrl and openData build that Intent
 * against mActivitySubClass, so a class registered with setSubClass is launched instead of this
 * one, and onCreate reads the same extras back. BrowserWebClient drives the progress bar, fills
 * the title from the page when none was passed, records followed URLs and reports back-state to
 * goBackStateChanged on the UI thread. WebViewLinkHandlerWebClient lets any other WebView route
 * its http links into this activity. setSubClass must run before checkManifest or the open calls
 * for them to use the subclass.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.util.ActivityUtils;

import java.util.HashMap;
import java.util.Stack;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
	private WebView wv;
	/**
	 * Set in onCreate from EXTRA_URL; when it is null, EXTRA_DATA is rendered instead.
	 */
	private String url = null;
	/**
	 * Stays null unless EXTRA_TITLE was passed, and a null title is what lets BrowserWebClient put
	 * page titles into the title view.
	 */
	private String title = null;
	/**
	 * Intent extra keys shared by openUrl, openData and onCreate; EXTRA_URL wins over EXTRA_DATA
	 * when both are present.
	 */
	public static final String EXTRA_URL = "EXTRA_URL", EXTRA_TITLE = "EXTRA_TITLE", EXTRA_DATA = "EXTRA_DATA",
			                           EXTRA_ZOOM = "EXTRA_ZOOM_ALLOWED";
	/**
	 * Created with the instance, so getClient and BackStateUpdater can reach it before onCreate
	 * installs it on the WebView.
	 */
	private BrowserWebClient client = new BrowserWebClient();
	private ProgressBar loadingProgressBar;
	private TextView titleTextView;
	/**
	 * Static, so one registered class applies to every later open and to checkManifest in the
	 * process.
	 */
	private static Class<?> mActivitySubClass = InappBrowserActivity.class;

	/**
	 * The View argument is not read (onBackPressed passes null); loading is stopped before finish,
	 * and only an exit slide animation is set.
	 */
	public void closeActivity(View v) {
		wv.stopLoading();
		finish();
		overridePendingTransition(0, R.anim.slide_out);
	}

	/**
	 * Posted to the UI thread from shouldOverrideUrlLoading after a URL is pushed.
	 */
	class BackStateUpdater implements Runnable {
		@Override
		public void run() {
			goBackStateChanged(client != null && client.canGoBack());
		}
	}

	/**
	 * Empty hook for subclasses, called on the UI thread with true once the client's history stack
	 * holds any URL.
	 */
	protected void goBackStateChanged(boolean canGoBack) {
	}

	/**
	 * Back always closes the activity rather than stepping back through WebView pages.
	 */
	@Override
	public void onBackPressed() {
		closeActivity(null);
	}

	class BrowserWebClient extends P4PWebViewClient {
		/**
		 * URLs are only pushed in the shown code, so canGoBack stays true once any link has been
		 * followed.
		 */
		private Stack history = new Stack();
		/**
		 * URL to page title, written only when no fixed title was passed.
		 */
		private HashMap pageTitles = new HashMap();

		@Override
		public void onPageFinished(WebView view, String url) {
			getLoadingProgressBar(InappBrowserActivity.this).setVisibility(View.INVISIBLE);
			// A title from the Intent takes precedence; otherwise each finished page's title
			// replaces the shown one.
			if (getPageTitle(InappBrowserActivity.this) == null) {
				getTitleTextView(InappBrowserActivity.this).setText(view.getTitle());
				pageTitles.put(url, view.getTitle());
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			getLoadingProgressBar(InappBrowserActivity.this).setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows a non-cancelable dialog; its OK button has an empty handler, so clicking it
			// only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
			if (description == null) {
				description = getString(R.string.unknown_browser_error);
			}
			builder.setMessage(getString(R.string.browser_error, description)).setCancelable(false).setNeutralButton(
					getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		public synchronized boolean canGoBack() {
			return !history.isEmpty();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			synchronized (history) {
				// A URL equal to the top of the stack is not pushed again and skips the back-state
				// update; loading a, a, b pushes a then b.
				if (history.empty() || !((String) history.peek()).equals(url)) {
					history.push(url);
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
			runOnUiThread(new BackStateUpdater());
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	public static class WebViewLinkHandlerWebClient extends P4PWebViewClient {
		protected String mTitle;
		protected boolean mZoomAllowed;
		protected ExtraUrlHandler mExtraUrlHandler;

		public WebViewLinkHandlerWebClient(String title, boolean zoomAllowed) {
			mTitle = title;
			mZoomAllowed = zoomAllowed;
		}

		public void setExtraUrlHandler(ExtraUrlHandler h) {
			mExtraUrlHandler = h;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Order matters: the extra handler first, then the base client, then any URL starting
			// with "http" (https included) is opened in the in-app browser; false lets the WebView
			// load it itself.
			if(mExtraUrlHandler != null && mExtraUrlHandler.handleUrlLoading(view, url)){
				return true;
			}
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			} else if (url.startsWith("http")) {
			    // Prefers the current activity from App so openUrl can apply its slide animation;
			    // falls back to the WebView's own context.
			    final Context ctx = App.get().getCurrActivity();
				InappBrowserActivity.openUrl(ctx != null ? ctx : view.getContext(), url, mTitle, mZoomAllowed);
				return true;
			}
			return false;
		}
	}

	public static void checkManifest(final Context ctx) {
		// Throws IllegalStateException when the currently registered class is missing from the
		// manifest.
		if (!ActivityUtils.activityDeclaredInManifest(ctx, mActivitySubClass)) {
			throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
		}
	}

	public static void setSubClass(Class<? extends InappBrowserActivity> subClass) {
		mActivitySubClass = subClass;
	}

	static BrowserWebClient getClient(InappBrowserActivity act) {
		return act.client;
	}

	static ProgressBar getLoadingProgressBar(InappBrowserActivity act) {
		return act.loadingProgressBar;
	}

	static String getPageTitle(InappBrowserActivity act) {
		return act.title;
	}

	/**
	 * Replaces any client already on wv; the returned client lets the caller add an
	 * ExtraUrlHandler.
	 */
	public static WebViewLinkHandlerWebClient attachAsLinkHandler(WebView wv, String title, boolean zoomAllowed) {
		WebViewLinkHandlerWebClient cl = new WebViewLinkHandlerWebClient(title, zoomAllowed);
		wv.setWebViewClient(cl);
		return cl;
	}

	static TextView getTitleTextView(InappBrowserActivity act) {
		return act.titleTextView;
	}

    public static void openData(Context context, String data, String title, boolean zoomAllowed) {
        // The Intent targets mActivitySubClass; the title extra is added only when non-null so
        // onCreate keeps title null and shows page titles.
        final Intent browserIntent = new Intent(context.getApplicationContext(), mActivitySubClass);
        browserIntent.putExtra(EXTRA_DATA, data);
        if (title != null) {
            browserIntent.putExtra(EXTRA_TITLE, title);
        }
        browserIntent.putExtra(EXTRA_ZOOM, zoomAllowed);
        context.startActivity(browserIntent);
        // The slide-in animation is set only when the caller is an Activity.
        if(context instanceof Activity){
            ((Activity) context).overridePendingTransition(R.anim.slide_in, 0);
        }
    }

	public static void openUrl(Context context, String url, String title, boolean zoomAllowed) {
        final Intent browserIntent = new Intent(context.getApplicationContext(), mActivitySubClass);
		browserIntent.putExtra(EXTRA_URL, url);
		if (title != null) {
			browserIntent.putExtra(EXTRA_TITLE, title);
		}
		browserIntent.putExtra(EXTRA_ZOOM, zoomAllowed);
		context.startActivity(browserIntent);
		if(context instanceof Activity){
			((Activity) context).overridePendingTransition(R.anim.slide_in, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_inapp_browser);
		wv = (WebView) findViewById(R.id.webView);
		wv.setWebViewClient(client);
		// JavaScript is enabled, and file access is allowed, but file URLs may not read other
		// files or cross origins.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setAllowFileAccessFromFileURLs(false);
		wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
		// Zoom defaults to on when EXTRA_ZOOM is absent; on-screen zoom buttons are hidden,
		// leaving pinch zoom only.
		wv.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra(EXTRA_ZOOM, true));
		wv.getSettings().setDisplayZoomControls(false);
		loadingProgressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
		titleTextView = (TextView) findViewById(R.id.webViewTitleTextView);
		if (getIntent().hasExtra(EXTRA_TITLE)) {
			title = getIntent().getStringExtra(EXTRA_TITLE);
		}
		// A null title clears the text until a page finishes loading.
		titleTextView.setText(title);
		url = getIntent().getStringExtra(EXTRA_URL);
		if (url != null) {
			wv.loadUrl(url);
		} else {
			String data = getIntent().getStringExtra(EXTRA_DATA);
			// No base URL, so the HTML string is loaded as text/html in UTF-8 with no origin.
			wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
        super.onStart();
		// Paired with componentStop in onStop so the monitor sees this activity's start and stop.
		GlobalAppMonitor.componentStart(this);
	}

	@Override
	protected void onStop() {
        super.onStop();
		GlobalAppMonitor.componentStop(this);
	}

	public static interface ExtraUrlHandler{
		boolean handleUrlLoading(WebView view, String url);
	}
}
