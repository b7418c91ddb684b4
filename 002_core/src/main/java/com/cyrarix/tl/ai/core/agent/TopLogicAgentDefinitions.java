package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.tl.ai.core.agent.skills.Skill;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The agents and skills the application configures.
 */
@Label("Agent definitions")
@ServiceDependencies({})
public class TopLogicAgentDefinitions extends ConfiguredManagedClass<TopLogicAgentDefinitions.Config<?>> {

	private static volatile TopLogicAgentDefinitions _instance;

	/**
	 * Creates a {@link TopLogicAgentDefinitions} from its configuration.
	 */
	@CalledByReflection
	public TopLogicAgentDefinitions(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/**
	 * The started service, {@code null} when it is not started.
	 */
	public static TopLogicAgentDefinitions getInstance() {
		return _instance;
	}

	@Override
	protected void startUp() {
		super.startUp();
		_instance = this;
	}

	@Override
	protected void shutDown() {
		_instance = null;
		super.shutDown();
	}

	/**
	 * The configured agents by name.
	 */
	public Map<String, AgentDefinition> getAllConfigAgents() {
		Map<String, AgentDefinition> result = new LinkedHashMap<>();
		for (AgentConfig agent : getConfig().getAgents().values()) {
			result.put(agent.getName(), new AgentDefinition(agent.getName(), agent.getDescription(),
				agent.getSystemPrompt(), List.copyOf(agent.getTools()), List.copyOf(agent.getSkills()),
				List.copyOf(agent.getDelegations()), List.copyOf(agent.getMcpServers())));
		}
		return result;
	}

	/**
	 * The configured skills by name.
	 */
	public Map<String, Skill> getAllConfigSkills() {
		Map<String, Skill> result = new LinkedHashMap<>();
		for (SkillConfig skill : getConfig().getSkills().values()) {
			result.put(skill.getName(), new Skill(skill.getName(), skill.getDescription(), skill.getContent(),
				List.copyOf(skill.getTools())));
		}
		return result;
	}

	/**
	 * Configuration of {@link TopLogicAgentDefinitions}.
	 */
	public interface Config<I extends TopLogicAgentDefinitions> extends ConfiguredManagedClass.Config<I> {

		/**
		 * The agents by name.
		 */
		@Name("agents")
		@Key("name")
		@EntryTag("agent")
		Map<String, AgentConfig> getAgents();

		/**
		 * The skills by name.
		 */
		@Name("skills")
		@Key("name")
		@EntryTag("skill")
		Map<String, SkillConfig> getSkills();

	}

	/**
	 * A configured agent.
	 */
	public interface AgentConfig extends NamedConfigMandatory {

		/**
		 * What the agent does.
		 */
		@Name("description")
		String getDescription();

		/**
		 * The system prompt.
		 */
		@Name("system-prompt")
		String getSystemPrompt();

		/**
		 * The names of its tools.
		 */
		@Name("tools")
		@Format(CommaSeparatedStrings.class)
		List<String> getTools();

		/**
		 * The skills it may load.
		 */
		@Name("skills")
		@Format(CommaSeparatedStrings.class)
		List<String> getSkills();

		/**
		 * The agents it may delegate to.
		 */
		@Name("delegations")
		@Format(CommaSeparatedStrings.class)
		List<String> getDelegations();

		/**
		 * The MCP servers whose tools it may use.
		 */
		@Name("mcp-servers")
		@Format(CommaSeparatedStrings.class)
		List<String> getMcpServers();

	}

	/**
	 * A configured skill.
	 */
	public interface SkillConfig extends NamedConfigMandatory {

		/**
		 * When to load the skill.
		 */
		@Name("description")
		String getDescription();

		/**
		 * The instructions.
		 */
		@Name("content")
		String getContent();

		/**
		 * The tools the skill needs.
		 */
		@Name("tools")
		@Format(CommaSeparatedStrings.class)
		List<String> getTools();

	}

	/**
	 * The runtime module of {@link TopLogicAgentDefinitions}.
	 */
	public static final class Module extends TypedRuntimeModule<TopLogicAgentDefinitions> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton.
		}

		@Override
		public Class<TopLogicAgentDefinitions> getImplementation() {
			return TopLogicAgentDefinitions.class;
		}

	}

}
