/*
 * Stand-in for the host framework's description of a config interface.
 */
package com.cyrarix.basic.config;

import java.util.Collection;

public interface ConfigurationDescriptor {

	Class<?> getConfigurationInterface();

	Collection<PropertyDescriptor> getProperties();

	PropertyDescriptor getProperty(String name);
}
