package com.cyrarix.tl.ai.core.limits;

import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;

/**
 * The run limits in force: those of the {@link AgentPolicyService}, or an override.
 */
public final class RunLimitSettings {

	private static volatile RunLimitsConfig _override;

	private RunLimitSettings() {
		// Utility class.
	}

	/**
	 * A handle that ends an override when it is closed.
	 */
	@FunctionalInterface
	public interface Overridden extends AutoCloseable {

		@Override
		void close();
	}

	/**
	 * A new limits configuration with the defaults.
	 */
	public static RunLimitsConfig newConfig() {
		return TypedConfiguration.newConfigItem(RunLimitsConfig.class);
	}

	/**
	 * Puts the given limits in force until the handle is closed.
	 */
	public static Overridden override(RunLimitsConfig limits) {
		RunLimitsConfig before = _override;
		_override = limits;
		return () -> _override = before;
	}

	/**
	 * The limits in force.
	 */
	public static RunLimitsConfig current() {
		RunLimitsConfig overridden = _override;
		if (overridden != null) {
			return overridden;
		}
		AgentPolicyService policy = AgentPolicyService.getInstance();
		RunLimitsConfig configured = policy == null ? null : policy.getRunLimits();
		return configured != null ? configured : newConfig();
	}

}
