/*
 * Stand-in for the host framework's marker of members that are called through reflection.
 */
package com.cyrarix.basic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface CalledByReflection {
	// Marker.
}
