// Stands in for App Inventor's runtime, which loads this extension and can't be had here.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
	PropertyCategory category();
	String description() default "";
}
