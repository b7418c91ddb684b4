/*
 * Stand-in for the host framework's function without arguments.
 */
package com.cyrarix.basic.func;

public abstract class Function0<R> {

	public abstract R apply();
}
