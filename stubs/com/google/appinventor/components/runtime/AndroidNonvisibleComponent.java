// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {
	/** The screen that holds the component and receives its events. */
	protected final Form form;

	protected AndroidNonvisibleComponent(Form form) {
		this.form = form;
	}
}
