/*
 * Stand-in for the host framework's computation that returns a value and may throw two exception types.
 */
package com.cyrarix.basic.util;

@FunctionalInterface
public interface ComputationEx2<T, E1 extends Throwable, E2 extends Throwable> {

	T run() throws E1, E2;
}
