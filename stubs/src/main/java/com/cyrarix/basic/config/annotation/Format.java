/*
 * Stand-in for the host framework's typed-configuration annotation: the value is read and written through the given format.
 */
package com.cyrarix.basic.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Format {

	/** The format class, e.g. {@link com.cyrarix.basic.config.CommaSeparatedStrings}. */
	Class<?> value();
}
