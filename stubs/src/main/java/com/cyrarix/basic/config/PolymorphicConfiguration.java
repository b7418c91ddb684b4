/*
 * Stand-in for the host framework's configuration of a configured implementation class.
 */
package com.cyrarix.basic.config;

public interface PolymorphicConfiguration<T> extends ConfigurationItem {

	Class<? extends T> getImplementationClass();

	void setImplementationClass(Class<?> implementationClass);
}
