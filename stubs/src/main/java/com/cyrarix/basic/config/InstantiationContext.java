/*
 * Stand-in for the host framework's context that creates configured instances and collects errors.
 */
package com.cyrarix.basic.config;

/**
 * Creates instances from their configurations and receives the errors found on the way.
 */
public interface InstantiationContext {

	/**
	 * The instance that the configuration describes, created through the implementation's
	 * {@code (InstantiationContext, Config)} constructor; <code>null</code> for a
	 * <code>null</code> configuration.
	 */
	<T> T getInstance(PolymorphicConfiguration<T> config);

	void error(String message);

	void error(String message, Throwable cause);
}
