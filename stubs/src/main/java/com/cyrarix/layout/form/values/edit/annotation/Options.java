/*
 * Stand-in for the host framework's annotation naming the function that lists the values a
 * configuration property may take in an editor; no editor reads it here.
 */
package com.cyrarix.layout.form.values.edit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface Options {

	/** The function class that computes the options. */
	Class<?> fun();

}
