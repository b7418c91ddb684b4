/*
 * Stand-in for the host framework's function of one argument.
 */
package com.cyrarix.basic.func;

/**
 * A function of one argument.
 */
public abstract class Function1<R, A> {

	/** The result for the argument. */
	public abstract R apply(A arg);
}
