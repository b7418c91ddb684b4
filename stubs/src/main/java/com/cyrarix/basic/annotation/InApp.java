/*
 * Stand-in for the host framework's marker of types offered in the application's configuration.
 */
package com.cyrarix.basic.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InApp {
	// Marker.
}
