/*
 * Stand-in for the host framework's typed-configuration annotation: the order in which the properties are shown.
 */
package com.cyrarix.basic.config.order;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface DisplayOrder {

	/** Property names in display order. */
	String[] value();
}
