/*
 * Stand-in for the host framework's runtime module whose service is a configured class.
 */
package com.cyrarix.basic.module;

public abstract class TypedRuntimeModule<M> extends BasicRuntimeModule<M> {

	private M _instance;

	protected TypedRuntimeModule() {
	}

	public abstract Class<M> getImplementation();

	public M getImplementationInstance() {
		if (_instance == null) {
			throw new IllegalStateException("Module not started: " + getImplementation().getName());
		}
		return _instance;
	}

	@Override
	public boolean isActive() {
		return _instance != null;
	}
}
