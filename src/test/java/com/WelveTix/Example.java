package com.WelveTix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.HVArrangement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a screen that shows the page given as -Durl in a WelveTix WebView, as App Inventor
 * would, and prints the events that reach its blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** The screen: an arrangement and a WelveTix on it, and a label block for each event. */
	public static class Screen extends Form {
		public final List<String> events = new ArrayList<String>();
		public HVArrangement arrangement;
		public WelveTix webViewer;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			arrangement = new HVArrangement(this);
			webViewer = new WelveTix(this);
			webViewer.CreateWebView(arrangement, System.getProperty("url", "https://example.org/"),
					320, 480, true, true, true);
		}

		@Override
		public void dispatchEvent(Component component, String eventName, Object... args) {
			events.add(eventName + Arrays.toString(args));
			System.out.println(eventName + Arrays.toString(args));
		}
	}

	@Test
	public void start() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		WebView webView = (WebView) ((FrameLayout) screen.arrangement.getView()).getChildAt(0);
		// There is no engine here: the page's finish is raised as the engine would raise it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
		System.out.println("CurrentUrl: " + screen.webViewer.CurrentUrl());
	}
}
