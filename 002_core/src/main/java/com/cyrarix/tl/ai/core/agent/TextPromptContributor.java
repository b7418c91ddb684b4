package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.tl.ai.core.agent.environment.RunEnvironment;

import java.util.List;

/**
 * A configured text for the system prompt of all agents, or of the named ones.
 */
public class TextPromptContributor implements SystemPromptContributor {

	private final Config _config;

	/**
	 * Creates a {@link TextPromptContributor} from its configuration.
	 */
	@CalledByReflection
	public TextPromptContributor(InstantiationContext context, Config config) {
		_config = config;
	}

	@Override
	public String contribute(String agentName) {
		List<String> agents = _config.getAgents();
		if (agents != null && !agents.isEmpty() && !agents.contains(agentName)) {
			return null;
		}
		ResKey text = _config.getText();
		return text == null ? null : text.getText(RunEnvironment.runLocale());
	}

	/**
	 * Configuration of a {@link TextPromptContributor}.
	 */
	public interface Config extends PolymorphicConfiguration<TextPromptContributor> {

		/**
		 * The name of the contribution.
		 */
		@Name("name")
		String getName();

		/**
		 * The agents that get the text; empty for all.
		 */
		@Name("agents")
		@Format(CommaSeparatedStrings.class)
		List<String> getAgents();

		/**
		 * The text.
		 */
		@Name("text")
		ResKey getText();

	}

}
