/*
 * Stand-in for the host framework's config item with a mandatory name.
 */
package com.cyrarix.basic.config;

import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;

public interface NamedConfigMandatory extends ConfigurationItem {

	@Mandatory
	@Name("name")
	String getName();

	void setName(String name);
}
