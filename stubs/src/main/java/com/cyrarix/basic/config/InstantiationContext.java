/*
 * Stand-in for the host framework's context that creates configured instances and collects errors.
 */
package com.cyrarix.basic.config;

public interface InstantiationContext {

	<T> T getInstance(PolymorphicConfiguration<T> config);

	void error(String message);

	void error(String message, Throwable cause);
}
