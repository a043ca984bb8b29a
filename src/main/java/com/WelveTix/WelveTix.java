/*
 * Embeds Android WebViews in App Inventor arrangements and downloads files with progress events.
 * CreateWebView or CreateWebViewString builds a WebView, sizes it inside the arrangement's
 * FrameLayout and stores it in addWebView, which every navigation, zoom, cache and property member
 * then uses, so one of them has to run first. Each create call replaces addWebView and
 * wvInterface, while the earlier view stays in its arrangement. A WebViewInterface named
 * AppInventor shares one string between blocks and page JavaScript. DownloadFile enqueues a
 * DownloadManager request, polls it on a worker thread that raises Downloading on the UI thread,
 * and a broadcast receiver raises Downloading once more when the system reports completion.
 */
package com.WelveTix;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.HVArrangement;

import java.io.File;

/**
 * Marked non-visible because the WebViews go into an arrangement passed to a create function, not
 * into a view of the component's own.
 */
@DesignerComponent(version=1,
        description="Create WebViewer. Set zoom and fit. Page from url or source string. " +
                "Jane Example - MAKER.EXAMPLE ", iconName="http://icons.example/webviewer.png",
        nonVisible=true, category=ComponentCategory.EXTENSION)
@SimpleObject(external=true)
@UsesPermissions(
    permissionNames = "android.permission.INTERNET,android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")
public class WelveTix extends AndroidNonvisibleComponent implements
		Component {
	public static final int VERSION = 1;
	/**
	 * Null until a create function runs, so WebViewString fails before then; each create call
	 * binds a new instance to the new WebView.
	 */
	private WebViewInterface wvInterface;
	/**
	 * The most recently created WebView; members act only on this one, not on views made by
	 * earlier create calls.
	 */
	private WebView addWebView;
	public Context context;
	private boolean completed = false;
	private final Activity activity;
	/**
	 * These three hold the latest poll of any download, written on the polling thread and read by
	 * DownloadCompleteReceiver on the main thread.
	 */
	private int lastBytesDownloaded = 0;
	private int lastBytesTotal = 0;
	private int lastPercent = 0;
	/**
	 * Display scale used to turn create sizes into pixels, e.g. a height of 300 at density 2.0
	 * gives 600 px.
	 */
	private float density;
	private String DOWNLOAD_SERVICE;
	private long enqueue;
	private ComponentContainer container;
	// The key arrives at the WebView that has the focus. Only ACTION_DOWN goes on to onKeyDown, so
	// one press goes back once.
	private final View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			return event.getAction() == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event);
		}
	};

	/**
	 * Keeps the form's context both as a Context and as the Activity whose UI thread receives
	 * download progress.
	 */
	public WelveTix(ComponentContainer container) {
		super(container.$form());
		this.container = container;
		context = container.$context();
		activity = container.$context();
		density = container.$form().getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns the string that page JavaScript reads as AppInventor.getWebViewString().
	 */
	@SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "Gets the WebView's String, which is viewable through Javascript in the WebView as the window.AppInventor object")
	public String WebViewString() {
		return wvInterface.getWebViewString();
	}

	@SimpleProperty(category = PropertyCategory.BEHAVIOR)
	public void WebViewString(String newString) {
		wvInterface.setWebViewString(newString);
	}

	/**
	 * Loads url, applies the flags, bridges JavaScript, adds the view to the arrangement and sizes
	 * it.
	 */
	@SimpleFunction(description = "Create WebView. Set zoom and fit (true or false).")
	public void CreateWebView(final HVArrangement layout, final String url,
			int width, int height, boolean fit, boolean zoom, boolean clickable) {
		FrameLayout disposicion = (FrameLayout) layout.getView();
		addWebView = new WebView(context);
		addWebView.loadUrl(url);

		// fit turns on both wide viewport and overview mode, so the page is laid out at its own
		// viewport width and zoomed out to fit the view.
		addWebView.getSettings().setUseWideViewPort(fit);
		addWebView.getSettings().setLoadWithOverviewMode(fit);
		addWebView.getSettings().setBuiltInZoomControls(zoom);
		addWebView.getSettings().setJavaScriptEnabled(true);

		wvInterface = new WebViewInterface(addWebView.getContext());
		// Page JavaScript reaches wvInterface under the global name AppInventor.
		addWebView.addJavascriptInterface(wvInterface, "AppInventor");

		addWebView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// if con te permite seguir los enlaces de la pagina dentro de
				// la misma app. //para configurarlo tiene que estar a true

				if (clickable) {
					view.loadUrl(url);
				} else {
					if (!url.equals(url)) {
						view.loadUrl(url);
					}
				}
				// Returning true tells the WebView the app handled the link, so a link opens only
				// through a loadUrl call made here.
				return true;
			}

			public void onPageFinished(WebView view, String url) {

				// Reads the height through GetContentHeight, which uses addWebView, and passes it
				// to the OnPageFinished event.
				int pageHeight = GetContentHeight();

				OnPageFinished(pageHeight);

			}
		});
		addWebView.setOnKeyListener(keyListener);
		// Adding to a FrameLayout gives the WebView FrameLayout.LayoutParams, which is why the
		// cast below holds.
		disposicion.addView(addWebView);
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) addWebView
				.getLayoutParams();

		param.leftMargin = 0;
		param.topMargin = 0;
		// Sizes are truncated to int pixels, e.g. 150 at density 1.5 gives 225.
		param.height = (int) (height * density);
		param.width = (int) (width * density);
		addWebView.setLayoutParams(param);

	}

	/**
	 * Like CreateWebView but renders the given HTML with no base URL and no clickable flag.
	 */
	@SimpleFunction(description = "Create WebView. Set zoom and fit (true or false). Source page in a string.")
	public void CreateWebViewString(final HVArrangement layout,
			final String string, int width, int height, boolean fit,
			boolean zoom) {
		FrameLayout disposicion = (FrameLayout) layout.getView();
		addWebView = new WebView(context);
		addWebView.loadDataWithBaseURL(null, string, "text/html", "UTF-8", null);

		addWebView.getSettings().setUseWideViewPort(fit);
		addWebView.getSettings().setLoadWithOverviewMode(fit);
		addWebView.getSettings().setBuiltInZoomControls(zoom);
		addWebView.getSettings().setJavaScriptEnabled(true);

		wvInterface = new WebViewInterface(addWebView.getContext());
		addWebView.addJavascriptInterface(wvInterface, "AppInventor");

		addWebView.setWebViewClient(new WebViewClient() {
			private String url = "";

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is followed in this WebView.
				view.loadUrl(url);

				return true;
			}

			public void onPageFinished(WebView view, String url) {

				// The height read here is dropped; pages made from a string always report 0 to
				// OnPageFinished.
				GetContentHeight();

				OnPageFinished(0);

			}
		});
		addWebView.setOnKeyListener(keyListener);
		disposicion.addView(addWebView);
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) addWebView
				.getLayoutParams();
		param.leftMargin = 0;
		param.topMargin = 0;
		param.height = (int) (height * density);
		param.width = (int) (width * density);
		addWebView.setLayoutParams(param);

	}

	@SimpleFunction(description = "Go forward to the next page in the history list.   Does nothing if there is no next page.")
	public void GoForward() {

		// Checking first keeps the call a no-op at the end of the history.
		if (addWebView.canGoForward())
			addWebView.goForward();

	}

	@SimpleFunction(description = "Go back to the previous page in the history list.  Does nothing if there is no previous page.")
	public void GoBack() {

		if (addWebView.canGoBack())
			addWebView.goBack();

	}

	@SimpleFunction(description = "Returns true if the WebViewer can go forward in the history list.")
	public boolean CanGoForward() {
		return addWebView.canGoForward();
	}

	@SimpleFunction(description = "Returns true if the WebViewer can go back in the history list.")
	public boolean CanGoBack() {
		return addWebView.canGoBack();
	}

	@SimpleFunction(description = "Load the page at the given URL.")
	public void GoToUrl(final String url) {

		addWebView.loadUrl(url);

	}

	@SimpleFunction(description = "Load a source web page as web page.")
	public void LoadHtmlString(String string) {
		addWebView.loadDataWithBaseURL(null, string, "text/html", "UTF-8", null);
	}

	@SimpleFunction(description = "Clear WebView caches.")
	public void ClearCaches() {
		addWebView.clearCache(true);
	}

	@SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "Gets the height of the HTML content. ")
	public int GetContentHeight() {
		return addWebView.getContentHeight();
	}

	@SimpleProperty(category = PropertyCategory.BEHAVIOR, description = "URL of the page currently viewed.   This could be different from the Home URL if new pages were visited by following links.")
	public String CurrentUrl() {
		// A null URL, as before any page loads, becomes an empty string.
		return addWebView.getUrl() == null ? "" : addWebView.getUrl();
	}

	/**
	 * Back steps through WebView history while there is any; other keys, and Back at the start of
	 * history, go to the form, whose result says whether the key was consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent key) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && addWebView.canGoBack()) {
			addWebView.goBack();
			handled = true;
		} else {
			handled = container.$form().onKeyDown(keyCode, key);
		}

		return handled;
	}

	@SimpleFunction(description = "Zoom from 0.01 to 100.")
	public void Zoom(float zoom) {
		// zoomBy multiplies the current scale, so 2 doubles it and 0.5 halves it.
		addWebView.zoomBy(zoom);
	}

	@SimpleFunction(description = "Download file. Example: url=http://files.example/appinventor/index.htm, "
			+ "directory= mydirectory /(it is create /mnt/sdcard/mydirectory/). "
			+ "If directory is empty, save in /mnt/sdcard/")
	public void DownloadFile(String url, String toDirectory) {

		File sdCard = Environment.getExternalStorageDirectory();
		// An empty toDirectory leaves the storage root with a trailing slash.
		String folder = sdCard.getAbsolutePath() + "/" + toDirectory;

		File dir = new File(folder);
		if (dir.exists() == false) {
			// mkdirs also creates any missing parent folders.
			dir.mkdirs();
		}

		// Takes everything after the last slash: for .../appinventor/index.htm the name is
		// index.htm, and a URL ending in a slash gives an empty name.
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		request.setTitle(fileName);
		request.setDescription("Downloading a file.");
		// The system notification shows while downloading and stays after completion.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file is saved in the folder made above.
		request.setDestinationUri(Uri.fromFile(new File(dir, fileName)));

		final DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// The returned id is how both the polling thread and the receiver find this download.
		final long downloadId = downloadManager.enqueue(request);

		final DownloadCompleteReceiver receiver = new DownloadCompleteReceiver();
		// Set before registration, so the id is in place before any broadcast can reach the
		// receiver.
		receiver.downloadId = downloadId;

		// The filter matches every completed download in the system. The receiver picks out
		// downloadId and then reports the last values polled for it, with completed set to true.
		context.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		// Polls the download progress until it succeeds, fails or is removed, reporting each step on
		// the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean downloading = true;
				// Polls back to back with no delay and ends once the status reads STATUS_SUCCESSFUL
				// or STATUS_FAILED, or the download is gone.
				while (downloading) {
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);

					Cursor cursor = downloadManager.query(q);
					if (!cursor.moveToFirst()) {
						// The download was cancelled and removed: there is nothing left to poll.
						cursor.close();
						break;
					}
					// Byte counts are read as long and cast to int.
					final int bytes_downloaded = (int) cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					final int bytes_total = (int) cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// Float division keeps the fraction, e.g. 250000 of 1000000 bytes gives 0.25 ×
					// 100 = 25.
					final int percent = (int) (((float) bytes_downloaded / bytes_total) * 100);
					// Kept in fields so DownloadCompleteReceiver can report the last polled
					// values.
					lastBytesDownloaded = bytes_downloaded;

					lastBytesTotal = bytes_total;

					lastPercent = percent;

					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						downloading = false;
					}

					// Blocks events must run on the UI thread, so each poll posts one Runnable
					// carrying final copies of its values.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Downloading(bytes_downloaded, bytes_total, percent,
									false);
						}
					});

					// Closed on every pass, since each loop opens a new cursor.
					cursor.close();
				}

			}
		}).start();

	}

	@SimpleEvent(description = "On page finished. Get page height.")
	public void OnPageFinished(int pageHeight) {

		// Raised from onPageFinished with the content height, or 0 for pages made from a string.
		EventDispatcher.dispatchEvent(this, "OnPageFinished", pageHeight);
	}

	@SimpleEvent(description = "Get bytes download to farr, bytes to load, percent to dowload. Variable completed is boolean.")
	public void Downloading(int bytes_downloaded_to_far, int bytes_to_load,
			int percent, boolean completed) {
		// Receives completed false from each poll and true once from DownloadCompleteReceiver.
		EventDispatcher.dispatchEvent(this, "Downloading",
				bytes_downloaded_to_far, bytes_to_load, percent, completed);
	}

	/**
	 * Receives the completion broadcast of one DownloadFile, raises Downloading with completed set
	 * to true and unregisters itself.
	 */
	public class DownloadCompleteReceiver extends BroadcastReceiver {
		long downloadId;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
					&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
				// Unregistering first means each receiver reports its download once; onReceive
				// already runs on the main thread, so the event is raised directly.
				context.unregisterReceiver(this);
				Downloading(lastBytesDownloaded, lastBytesTotal, lastPercent, true);
			}
		}

	}

	/**
	 * Bridge object between page JavaScript and blocks: the page reads webViewString, while blocks
	 * read and set it through the WebViewString property.
	 */
	public class WebViewInterface {
		Context mContext;
		String webViewString;

		/** Instantiate the interface and set the context */
		WebViewInterface(Context c) {
			mContext = c;
			// Starts as a single space, which the page reads until blocks set a value.
			webViewString = " ";
		}

		@JavascriptInterface
		public String getWebViewString() {
			return webViewString;
		}

		/** Set the WebViewString property to the given string */
		public void setWebViewString(String newString) {
			// Without the JavascriptInterface annotation, page JavaScript cannot call this, so
			// only blocks change the string.
			webViewString = newString;
		}

	}

}
