// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.common;

public enum ComponentCategory {
	EXTENSION
}
