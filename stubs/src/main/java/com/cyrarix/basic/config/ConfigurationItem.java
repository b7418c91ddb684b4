/*
 * Stand-in for the host framework's typed configuration item (a proxy over a config interface).
 */
package com.cyrarix.basic.config;

public interface ConfigurationItem {

	ConfigurationDescriptor descriptor();

	void update(PropertyDescriptor property, Object value);
}
