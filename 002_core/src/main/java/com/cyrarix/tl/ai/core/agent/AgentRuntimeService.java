package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.tl.ai.core.observe.RunObserver;
import com.cyrarix.tl.ai.core.observe.RunObservers;
import com.cyrarix.tl.ai.core.provider.AgentModelAssignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Which model each agent runs on, how many subagents may work at the same time, and what observes
 * the runs.
 */
@Label("Agent runtime")
@ServiceDependencies({})
public class AgentRuntimeService extends ConfiguredManagedClass<AgentRuntimeService.Config<?>> {

	private static volatile AgentRuntimeService _instance;

	private final InstantiationContext _context;

	/**
	 * Creates an {@link AgentRuntimeService} from its configuration.
	 */
	@CalledByReflection
	public AgentRuntimeService(InstantiationContext context, Config<?> config) {
		super(context, config);
		_context = context;
	}

	/**
	 * The started service, {@code null} when it is not started.
	 */
	public static AgentRuntimeService getInstance() {
		return _instance;
	}

	@Override
	protected void startUp() {
		super.startUp();
		List<RunObserver> observers = new ArrayList<>();
		for (PolymorphicConfiguration<? extends RunObserver> observer : getConfig().getObservers()) {
			observers.add(_context.getInstance(observer));
		}
		RunObservers.install(observers);
		_instance = this;
	}

	@Override
	protected void shutDown() {
		_instance = null;
		RunObservers.install(List.of());
		super.shutDown();
	}

	/**
	 * The model of agents without a model of their own.
	 */
	public String getDefaultModel() {
		return getConfig().getDefaultModel();
	}

	/**
	 * How many subagents may work at the same time.
	 */
	public int getSubagentWorkers() {
		CapacityConfig capacity = getConfig().getCapacity();
		return capacity == null ? CapacityConfig.DEFAULT_SUBAGENT_WORKERS : capacity.getSubagentWorkers();
	}

	/**
	 * The model the given agent runs on.
	 *
	 * @throws IllegalStateException
	 *         When neither the agent has a model nor a default model is configured.
	 */
	public String resolveModel(String agentName) {
		return resolveModelAssignment(agentName).model();
	}

	/**
	 * The model, provider and output limit of the given agent: its override, else the default
	 * model.
	 *
	 * @throws IllegalStateException
	 *         When neither the agent has a model nor a default model is configured.
	 */
	public AgentModelAssignment resolveModelAssignment(String agentName) {
		AgentOverride override = getConfig().getAgentOverrides().get(agentName);
		// A blank model counts as absent, so the agent falls through to the default.
		if (override != null && !isBlank(override.getModel())) {
			return new AgentModelAssignment(override.getModel(), blankToNull(override.getProvider()),
				override.getMaxTokens());
		}
		String defaultModel = getDefaultModel();
		if (!isBlank(defaultModel)) {
			return new AgentModelAssignment(defaultModel, null, override == null ? null : override.getMaxTokens());
		}
		throw new IllegalStateException(
			"No model assigned to agent '" + agentName + "' and no default model configured.");
	}

	private static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	private static String blankToNull(String value) {
		return isBlank(value) ? null : value;
	}

	/**
	 * Configuration of the {@link AgentRuntimeService}.
	 */
	public interface Config<I extends AgentRuntimeService> extends ConfiguredManagedClass.Config<I> {

		/**
		 * The model of agents without an override.
		 */
		@Name("default-model")
		String getDefaultModel();

		/**
		 * How much work runs at the same time.
		 */
		@Name("capacity")
		CapacityConfig getCapacity();

		/**
		 * The models of single agents, by agent name.
		 */
		@Name("agent-overrides")
		@Key("name")
		@EntryTag("agent")
		Map<String, AgentOverride> getAgentOverrides();

		/**
		 * What watches every run, for instance for an audit.
		 */
		@Name("observers")
		@EntryTag("observer")
		List<PolymorphicConfiguration<? extends RunObserver>> getObservers();

	}

	/**
	 * How much work runs at the same time.
	 */
	public interface CapacityConfig extends ConfigurationItem {

		/** Default of {@link #getSubagentWorkers()}. */
		int DEFAULT_SUBAGENT_WORKERS = 4;

		/**
		 * How many subagents may work at the same time.
		 */
		@Name("subagent-workers")
		@IntDefault(DEFAULT_SUBAGENT_WORKERS)
		int getSubagentWorkers();

	}

	/**
	 * The model of one agent.
	 */
	public interface AgentOverride extends NamedConfigMandatory {

		/**
		 * The model.
		 */
		@Name("model")
		String getModel();

		/**
		 * The provider to call it through; empty for the one the model is routed to.
		 */
		@Name("provider")
		String getProvider();

		/**
		 * The output limit of one reply; {@code null} for the model's own.
		 */
		@Name("max-tokens")
		@Nullable
		Integer getMaxTokens();

	}

	/**
	 * The runtime module of the {@link AgentRuntimeService}.
	 */
	public static final class Module extends TypedRuntimeModule<AgentRuntimeService> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton.
		}

		@Override
		public Class<AgentRuntimeService> getImplementation() {
			return AgentRuntimeService.class;
		}

	}

}
