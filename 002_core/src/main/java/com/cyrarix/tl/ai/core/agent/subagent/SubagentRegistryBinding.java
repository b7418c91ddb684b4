package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;

/**
 * The subagent jobs of the lead agent that runs on the current thread.
 */
public final class SubagentRegistryBinding {

	private static final ThreadLocalBinding<SubagentJobRegistry> REGISTRY = new ThreadLocalBinding<>();

	private SubagentRegistryBinding() {
		// Utility class.
	}

	/**
	 * The registry of the current lead agent, {@code null} when none is bound.
	 */
	public static SubagentJobRegistry getRegistry() {
		return REGISTRY.get();
	}

	/**
	 * Binds the registry to the current thread until the handle is closed.
	 */
	public static ThreadLocalBinding<SubagentJobRegistry>.Handle bind(SubagentJobRegistry registry) {
		return REGISTRY.bind(registry);
	}

}
