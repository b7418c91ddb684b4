/*
 * Stand-in for the host framework's managed service class with start-up and shut-down.
 */
package com.cyrarix.basic.module;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;

public class ManagedClass {

	public interface ServiceConfiguration<S extends ManagedClass> extends PolymorphicConfiguration<S> {
		// Marker.
	}

	public ManagedClass(InstantiationContext context, ServiceConfiguration<?> config) {
	}

	protected void startUp() {
	}

	protected void shutDown() {
	}
}
