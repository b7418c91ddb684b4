/*
 * Stand-in for the host framework's managed service class with start-up and shut-down.
 */
package com.cyrarix.basic.module;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;

/**
 * A service that its module starts and stops.
 */
public class ManagedClass {

	/**
	 * The configuration of a service.
	 */
	public interface ServiceConfiguration<S extends ManagedClass> extends PolymorphicConfiguration<S> {
		// Marker.
	}

	public ManagedClass(InstantiationContext context, ServiceConfiguration<?> config) {
	}

	/** Called when the module starts, after all dependencies are started. */
	protected void startUp() {
	}

	/** Called when the module stops, after all dependants are stopped. */
	protected void shutDown() {
	}
}
