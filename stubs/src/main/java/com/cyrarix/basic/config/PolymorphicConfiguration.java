/*
 * Stand-in for the host framework's configuration of a configured implementation class.
 */
package com.cyrarix.basic.config;

import com.cyrarix.basic.config.annotation.Name;

/**
 * A configuration that names the class it configures, in the {@code class} attribute; without one,
 * the class is the type argument of the configuration interface.
 */
public interface PolymorphicConfiguration<T> extends ConfigurationItem {

	/** Property name of {@link #getImplementationClass()}. */
	String CLASS = "class";

	@Name(CLASS)
	Class<? extends T> getImplementationClass();

	void setImplementationClass(Class<?> implementationClass);
}
