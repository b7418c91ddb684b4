package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.tl.ai.core.agent.environment.UserMemorySettings;
import com.cyrarix.tl.ai.core.limits.RunLimitsConfig;

/**
 * The rules every agent run keeps to: how many turns it may take and what its user may spend.
 */
@Label("Agent policy")
@ServiceDependencies({})
public class AgentPolicyService extends ConfiguredManagedClass<AgentPolicyService.Config<?>> {

	private static volatile AgentPolicyService _instance;

	/**
	 * Creates an {@link AgentPolicyService} from its configuration.
	 */
	@CalledByReflection
	public AgentPolicyService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/**
	 * The started service, {@code null} when it is not started.
	 */
	public static AgentPolicyService getInstance() {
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
	 * The limits of the runs of one user.
	 */
	public RunLimitsConfig getRunLimits() {
		return getConfig().getRunLimits();
	}

	/**
	 * Whether and how agents keep notes about their user.
	 */
	public UserMemorySettings.Config getUserMemory() {
		return getConfig().getUserMemory();
	}

	/**
	 * The most turns a run may take.
	 */
	public int getMaxTurns() {
		return getConfig().getMaxTurns();
	}

	/**
	 * Configuration of the {@link AgentPolicyService}.
	 */
	public interface Config<I extends AgentPolicyService> extends ConfiguredManagedClass.Config<I> {

		/**
		 * The limits of the runs of one user.
		 */
		@Name("run-limits")
		RunLimitsConfig getRunLimits();

		/**
		 * Whether and how agents keep notes about their user.
		 */
		@Name("user-memory")
		UserMemorySettings.Config getUserMemory();

		/**
		 * The most turns a run may take.
		 */
		@Name("max-turns")
		@IntDefault(50)
		int getMaxTurns();

	}

	/**
	 * The runtime module of the {@link AgentPolicyService}.
	 */
	public static final class Module extends TypedRuntimeModule<AgentPolicyService> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton.
		}

		@Override
		public Class<AgentPolicyService> getImplementation() {
			return AgentPolicyService.class;
		}

	}

}
