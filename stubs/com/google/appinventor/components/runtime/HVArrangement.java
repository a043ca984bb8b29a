// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.runtime;

import android.view.View;
import android.widget.FrameLayout;

public class HVArrangement {
	private final FrameLayout view;

	/** Shows the arrangement in its screen. */
	public HVArrangement(ComponentContainer container) {
		view = new FrameLayout(container.$context());
		container.$context().addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public View getView() {
		return view;
	}
}
