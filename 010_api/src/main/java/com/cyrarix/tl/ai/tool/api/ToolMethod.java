package com.cyrarix.tl.ai.tool.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that {@link AnnotatedTools} offers as a {@link Tool}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ToolMethod {

	/**
	 * The tool's name; the method name when empty.
	 */
	String name() default "";

	/**
	 * The tool's description, one line an entry.
	 */
	String[] description();

	/**
	 * What a call of the tool does.
	 */
	ToolMode mode() default ToolMode.STRUCTURAL;

	/**
	 * Whether calls of the tool may run in parallel.
	 */
	boolean concurrencySafe() default false;

	/**
	 * The number of characters the answer may be cut to; below 0 when unset.
	 */
	int truncationHint() default -1;

	/**
	 * The tool group, see {@link ToolGroups}.
	 */
	String group() default "";

	/**
	 * The model types the tool works on.
	 */
	String[] types() default {};

	/**
	 * Who marks the answer as data.
	 */
	AnswerMarking marking() default AnswerMarking.FRAMEWORK;

	/**
	 * The name of the boolean parameter that asks for a dry run, which only reads.
	 */
	String dryRun() default "";

	/**
	 * The name of the method with the tool method's parameters that returns a refusal of a call, or
	 * {@code null} to accept it.
	 */
	String check() default "";

	/**
	 * The name of the method taking the run's context that returns why the tool is not offered, or
	 * {@code null} when it is.
	 */
	String unavailable() default "";
}
