/*
 * Stand-in for the host framework's typed-configuration annotation: the default of an item property is a new item of its type.
 */
package com.cyrarix.basic.config.annotation.defaults;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ItemDefault {
	// Marker.
}
