// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.runtime;

public class EventDispatcher {
	/** Hands the event to the screen that holds the component, where the screen's blocks receive it. */
	public static void dispatchEvent(Component component, String eventName, Object... args) {
		((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
	}
}
