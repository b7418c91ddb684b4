/*
 * Stand-in for the host framework's function without arguments.
 */
package com.cyrarix.basic.func;

/**
 * A function without arguments.
 */
public abstract class Function0<R> {

	/** The result. */
	public abstract R apply();
}
