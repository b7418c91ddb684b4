package com.cyrarix.tl.ai.tool.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a {@link ToolMethod}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface P {

	/**
	 * The description of the parameter.
	 */
	String value() default "";

	/**
	 * Whether the parameter must be given.
	 */
	boolean required() default true;
}
