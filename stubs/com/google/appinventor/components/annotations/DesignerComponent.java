// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.annotations;

public @interface DesignerComponent {
	int version();
	String description();
	String iconName();
	boolean nonVisible();
	com.google.appinventor.components.common.ComponentCategory category();
}
