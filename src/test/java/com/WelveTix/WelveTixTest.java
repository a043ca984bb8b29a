/*
 * Tests drive a WelveTix through the Example screen, which Robolectric builds fresh for each test,
 * so the screen has already created one WebView in its arrangement before any test runs. No page
 * engine runs here, so page finishes and link taps are raised by calling the WebView's client
 * directly. Each test checks the values the component reports and the events the screen records.
 * The download tests play the download service by setting sizes and status on the shadowed request
 * while the component's polling thread runs, and they idle the main looper so that posted events
 * arrive.
 */
package com.WelveTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelveTixTest {
	private Example.Screen screen;
	private WelveTix webViewer;

	@Before
	public void startScreen() {
		// setup runs onCreate, so the first WebView already shows the default url and the events
		// list starts empty.
		screen = Robolectric.buildActivity(Example.Screen.class).setup().get();
		webViewer = screen.webViewer;
	}

	/** The newest WebView in the screen's arrangement. */
	private WebView newest() {
		// Each create adds a WebView to the same FrameLayout and the earlier ones stay, so the
		// last child is the newest.
		FrameLayout layout = (FrameLayout) screen.arrangement.getView();
		return (WebView) layout.getChildAt(layout.getChildCount() - 1);
	}

	private void finishPage(WebView webView) {
		// Raises the finish with the view's own url, as the engine would.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
	}

	private boolean tapLink(WebView webView, String url) {
		// Returns the client's answer; true means the WebView itself does not load the url.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void createWebViewShowsThePageInTheArrangement() {
		WebView webView = newest();
		assertEquals("https://example.org/", webView.getUrl());
		// 320 x 480 at density 2
		assertEquals(640, webView.getLayoutParams().width);
		assertEquals(960, webView.getLayoutParams().height);
		assertTrue(webView.getSettings().getUseWideViewPort());
		assertTrue(webView.getSettings().getLoadWithOverviewMode());
		assertTrue(webView.getSettings().getBuiltInZoomControls());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		finishPage(webView);
		// Events are recorded as the name followed by Arrays.toString of the arguments, so the
		// single argument 0 reads as OnPageFinished[0].
		assertEquals("[OnPageFinished[0]]", screen.events.toString());
	}

	@Test
	public void linksAreFollowedOnlyWhenClickable() {
		assertTrue(tapLink(newest(), "https://example.org/a"));
		assertEquals("https://example.org/a", webViewer.CurrentUrl());
		webViewer.CreateWebView(screen.arrangement, "https://example.org/", 100, 100, false, false, false);
		// With every flag false the tap is still taken, yet the newest view keeps its url, and
		// CurrentUrl reads that newest view.
		assertTrue(tapLink(newest(), "https://example.org/b"));
		assertEquals("https://example.org/", webViewer.CurrentUrl());
	}

	@Test
	public void createWebViewStringLoadsTheHtmlAndAlwaysFollowsLinks() {
		webViewer.CreateWebViewString(screen.arrangement, "<p>100% #1</p>", 100, 100, false, false);
		WebView webView = newest();
		assertEquals(2, ((FrameLayout) screen.arrangement.getView()).getChildCount());
		// loadData would read % and # as URL escapes.
		assertEquals("<p>100% #1</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		// The view was given HTML and no url, and CurrentUrl reports an empty string.
		assertEquals("", webViewer.CurrentUrl());
		finishPage(webView);
		assertEquals("[OnPageFinished[0]]", screen.events.toString());
		// CreateWebViewString takes no link flag, and the tap still moves the url.
		assertTrue(tapLink(webView, "https://example.org/b"));
		assertEquals("https://example.org/b", webViewer.CurrentUrl());
	}

	@Test
	public void loadsIntoTheNewestWebView() {
		// GoToUrl and LoadHtmlString both act on the newest WebView.
		webViewer.GoToUrl("https://example.org/c");
		assertEquals("https://example.org/c", webViewer.CurrentUrl());
		webViewer.LoadHtmlString("<p>100% #c</p>");
		assertEquals("<p>100% #c</p>", shadowOf(newest()).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void goesBackAndForwardThroughTheHistory() {
		WebView webView = newest();
		// With no history, GoBack leaves the page where it is.
		webViewer.GoBack();
		assertEquals("https://example.org/", webViewer.CurrentUrl());
		// A pushed entry becomes the current page, so after two pushes /2 is current and there is
		// nothing forward.
		shadowOf(webView).pushEntryToHistory("https://example.org/1");
		shadowOf(webView).pushEntryToHistory("https://example.org/2");
		webViewer.GoForward();
		assertEquals("https://example.org/2", webViewer.CurrentUrl());
		assertTrue(webViewer.CanGoBack());
		assertFalse(webViewer.CanGoForward());
		webViewer.GoBack();
		assertEquals("https://example.org/1", webViewer.CurrentUrl());
		assertTrue(webViewer.CanGoForward());
		webViewer.GoForward();
		assertEquals("https://example.org/2", webViewer.CurrentUrl());
	}

	@Test
	public void backKeyGoesBackThenReachesTheScreen() {
		WebView webView = newest();
		// View has no getter for its key listener, so it is read from View's own fields.
		View.OnKeyListener listener = ReflectionHelpers.getField(
				ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		shadowOf(webView).pushEntryToHistory("https://example.org/1");
		shadowOf(webView).pushEntryToHistory("https://example.org/2");
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Only the down event acts; the up event returns false and leaves the page.
		assertFalse(listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("https://example.org/2", webViewer.CurrentUrl());
		assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, down));
		assertEquals("https://example.org/1", webViewer.CurrentUrl());
		// No page back: the screen's own onKeyDown takes the key, and the page stays.
		assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, down));
		assertEquals("https://example.org/1", webViewer.CurrentUrl());
	}

	@Test
	public void webViewStringIsSharedWithThePageAndResetByCreate() {
		// The object registered under the name AppInventor is what the page's scripts see, so
		// reading from it shows what the blocks set.
		WelveTix.WebViewInterface page = (WelveTix.WebViewInterface) shadowOf(newest()).getJavascriptInterface("AppInventor");
		assertEquals(" ", webViewer.WebViewString());
		webViewer.WebViewString("hello");
		assertEquals("hello", page.getWebViewString());
		webViewer.CreateWebViewString(screen.arrangement, "<p>hi</p>", 100, 100, false, false);
		// Creating a view resets the shared string to a single space.
		assertEquals(" ", webViewer.WebViewString());
	}

	@Test
	public void readsThePageState() {
		assertEquals("https://example.org/", webViewer.CurrentUrl());
		// Nothing lays out content here, so the height stays 0.
		assertEquals(0, webViewer.GetContentHeight());
	}

	@Test
	public void zoomsAndClearsCaches() {
		webViewer.Zoom(2);
		webViewer.ClearCaches();
		// Only the cache clearing can be checked; it must include disk files.
		assertTrue(shadowOf(newest()).wasClearCacheCalled());
		assertTrue(shadowOf(newest()).didClearCacheIncludeDiskFiles());
	}

	@Test
	public void downloadsAFileWithProgress() throws Exception {
		DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
		File storage = Environment.getExternalStorageDirectory();
		// The file is named after the url's last path segment and goes into the given folder under
		// external storage, which must exist afterwards.
		webViewer.DownloadFile("http://files.example/d/report.pdf", "mydir");
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
		assertTrue(new File(storage, "mydir").isDirectory());
		assertEquals(new File(storage, "mydir/report.pdf").getPath(), request.getDestination().getPath());
		assertEquals("report.pdf", request.getTitle());
		// The test plays the download service.
		request.setTotalSize(2048);
		request.setBytesSoFar(512);
		// The status goes last, once a poll has read both sizes, so that the poll that sees the end
		// can't have read the bytes before they were set.
		for (int i = 0; i < 1000 && (int) ReflectionHelpers.getField(webViewer, "lastPercent") != 25; i++) {
			Thread.sleep(1);
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// 512 of 2048 bytes is 25 percent; the last argument is false while the download is still
		// running.
		String progress = "Downloading[512, 2048, 25, false]";
		for (int i = 0; i < 1000 && !screen.events.contains(progress); i++) {
			Thread.sleep(5);
			// The polling thread's events reach the screen only through the main looper, so it is
			// idled on each pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Id 0 is the first request; the broadcast ends the download.
		screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		int last = screen.events.size() - 1;
		// The progress event comes just before the final one, and the final one carries true; the
		// completion receiver must then be unregistered.
		assertEquals(progress, screen.events.get(last - 1));
		assertEquals("Downloading[512, 2048, 25, true]", screen.events.get(last));
		assertTrue(shadowOf(screen.getApplication()).getRegisteredReceivers().isEmpty());
		// An empty folder puts the file at the root of external storage.
		webViewer.DownloadFile("http://files.example/d/root.pdf", "");
		request = shadowOf(shadowOf(downloads).getRequest(1));
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(new File(storage, "root.pdf").getPath(), request.getDestination().getPath());
	}

	@Test
	public void pollingEndsWhenTheDownloadFailsOrIsRemoved() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		// An exception in a polling thread would otherwise only be printed; the handler collects
		// it so the test can fail on it.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
		DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
		webViewer.DownloadFile("http://files.example/d/failed.pdf", "");
		shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		webViewer.DownloadFile("http://files.example/d/cancelled.pdf", "");
		// One download failed and one removed: polling must stop in both cases.
		downloads.remove(1);
		// Gives the polling threads time to read the status and stop.
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		// No polling thread is left, and none ended in a crash.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// A stack with a WelveTix$ frame means a thread from a WelveTix inner class is still
			// running.
			assertFalse(Arrays.toString(stack).contains("WelveTix$"));
		}
		assertEquals("[]", crashes.toString());
	}
}
