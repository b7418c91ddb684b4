/*
 * Stand-in for the host framework's marker of members that are called by reflection.
 */
package com.cyrarix.basic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.CONSTRUCTOR, ElementType.METHOD })
public @interface CalledByReflection {
	// Marker.
}
