/*
 * Stand-in for the host framework's managed service class that keeps its typed configuration.
 */
package com.cyrarix.basic.module;

import com.cyrarix.basic.config.InstantiationContext;

public class ConfiguredManagedClass<C extends ConfiguredManagedClass.Config<?>> extends ManagedClass {

	public interface Config<I extends ConfiguredManagedClass<?>> extends ServiceConfiguration<I> {
		// Marker.
	}

	private final C _config;

	public ConfiguredManagedClass(InstantiationContext context, C config) {
		super(context, config);
		_config = config;
	}

	public C getConfig() {
		return _config;
	}
}
