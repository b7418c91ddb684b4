/*
 * Stand-in for the host framework's base class of instances created from a polymorphic configuration.
 */
package com.cyrarix.basic.config;

/**
 * An instance that keeps the configuration it was created from.
 */
public abstract class AbstractConfiguredInstance<C extends PolymorphicConfiguration<?>> {

	private final C _config;

	public AbstractConfiguredInstance(InstantiationContext context, C config) {
		_config = config;
	}

	/** The configuration this instance was created from. */
	public C getConfig() {
		return _config;
	}
}
