/*
 * Stand-in for the host framework's marker of implementations offered in the application's
 * configuration editor.
 */
package com.cyrarix.basic.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InApp {
	// Marker.
}
