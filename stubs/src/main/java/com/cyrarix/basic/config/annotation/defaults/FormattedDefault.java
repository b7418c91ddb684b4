/*
 * Stand-in for the host framework's typed-configuration annotation: the default of a property in its text form.
 */
package com.cyrarix.basic.config.annotation.defaults;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface FormattedDefault {

	/** The default in the property's text form, e.g. an enum constant or its external name. */
	String value();
}
