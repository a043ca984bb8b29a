// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * The screen: an Activity that holds its components. Its blocks receive the components' events
 * through dispatchEvent.
 */
public class Form extends Activity implements ComponentContainer {
	public Activity $context() {
		return this;
	}

	public Form $form() {
		return this;
	}

	/** The screen's event blocks; a screen without them lets every event pass. */
	public void dispatchEvent(Component component, String eventName, Object... args) {
	}
}
