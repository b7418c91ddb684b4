package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.basic.config.ConfigurationItem;

/**
 * Configuration of the typed ids of the environment model.
 */
public interface ObjectIdConfig extends ConfigurationItem {
	// No settings of their own yet.
}
