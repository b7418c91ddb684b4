package com.cyrarix.tl.ai.core.agent.environment;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.util.ResKey;

/**
 * The environment block of every agent's system prompt: what application the agents work in.
 */
public interface EnvironmentConfig extends ConfigurationItem {

	/** Property name of {@link #getTemplate()}. */
	String TEMPLATE = "template";

	/** Property name of {@link #getApplication()}. */
	String APPLICATION = "application";

	/**
	 * The text of the block; {@code {application}} stands for the {@link #getApplication()
	 * application's name}, {@code {date}} for the day of the run.
	 */
	@Name(TEMPLATE)
	ResKey getTemplate();

	/**
	 * The name of the application.
	 */
	@Name(APPLICATION)
	ResKey getApplication();

}
