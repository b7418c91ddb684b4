/*
 * Stand-in for the host framework's job that runs inside a thread context.
 */
package com.cyrarix.basic.thread;

@FunctionalInterface
public interface InContext {

	void inContext();
}
