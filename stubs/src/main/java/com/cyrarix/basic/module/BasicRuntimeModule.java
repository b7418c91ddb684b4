/*
 * Stand-in for the host framework's runtime module: a started or stopped service.
 */
package com.cyrarix.basic.module;

public abstract class BasicRuntimeModule<M> {

	public abstract boolean isActive();
}
