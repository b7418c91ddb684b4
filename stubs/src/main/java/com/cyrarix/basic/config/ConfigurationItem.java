/*
 * Stand-in for the host framework's typed configuration item (a proxy over a config interface).
 */
package com.cyrarix.basic.config;

/**
 * A configuration item: a {@link java.lang.reflect.Proxy} over a config interface, created by
 * {@link TypedConfiguration#newConfigItem(Class)}.
 */
public interface ConfigurationItem {

	/** The description of the item's config interface. */
	ConfigurationDescriptor descriptor();

	/** Sets the property; numbers and texts are converted to the property's type. */
	void update(PropertyDescriptor property, Object value);
}
