/*
 * Stand-in for the host framework's function of one argument.
 */
package com.cyrarix.basic.func;

public abstract class Function1<R, A> {

	public abstract R apply(A arg);
}
