/*
 * Runs a one-time check when this service starts: it makes the AiToolAccessService refuse a policy
 * whose grants name agents that do not exist. The declared service dependencies start the access
 * service and the initial data setup first, so both the policy and the persisted agents are
 * available by the time startUp runs. The nested Module is the singleton runtime module through
 * which the service is looked up.
 */
package com.cyrarix.tl.ai.core.security;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.knowledge.service.db2.InitialDataSetupService;

/**
 * Startup guard that lets the {@link AiToolAccessService} refuse a policy naming agents that do
 * not exist.
 * 
 * <p>
 * Agent names live in {@link ToolAccessPolicy.AgentGrant#getAgents() grants}. Without a guard a
 * mistyped name is never matched against anything and simply grants nothing.
 * </p>
 * 
 * <p>
 * Loading the agents needs the persistence layer, so the guard depends on the initial data setup.
 * </p>
 * 
 * @see AllAgentNames
 */
@ServiceDependencies({
	// The access service must be running, because startUp calls its implementation instance
	// directly.
	AiToolAccessService.Module.class,
	InitialDataSetupService.Module.class,
})
public class AgentNameCheck extends ManagedClass {

	/**
	 * Configuration options for {@link AgentNameCheck}.
	 */
	public interface Config extends ManagedClass.ServiceConfiguration<AgentNameCheck> {
		// Pure marker interface.
	}

	/**
	 * Creates a {@link AgentNameCheck} from configuration.
	 */
	public AgentNameCheck(InstantiationContext context, Config config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();

		// Runs after the base start-up has finished, on every start of this service. Which names
		// count as unknown, and how they are refused, is decided inside the access service.
		AiToolAccessService.Module.INSTANCE.getImplementationInstance().refuseUnknownAgents();

	}

	/**
	 * {@link TypedRuntimeModule} of {@link AgentNameCheck}.
	 */
	public static final class Module extends TypedRuntimeModule<AgentNameCheck> {

		/** Singleton {@link AgentNameCheck.Module} instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton constructor.
		}

		@Override
		public Class<AgentNameCheck> getImplementation() {
			return AgentNameCheck.class;
		}
	}

}
