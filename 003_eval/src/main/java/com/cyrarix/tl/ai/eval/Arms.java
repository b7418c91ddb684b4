package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.TypedConfiguration;

/**
 * Builds {@link EvalConfig.Arm arms} in code.
 */
public final class Arms {

	private Arms() {
		// Static only.
	}

	/**
	 * An arm of the given name that runs the agent on the model.
	 */
	public static EvalConfig.Arm of(String name_, String agent_, String model_) {
		EvalConfig.Arm arm = TypedConfiguration.newConfigItem(EvalConfig.Arm.class);
		arm.setName(name_);
		arm.update(arm.descriptor().getProperty(EvalConfig.Arm.AGENT), agent_);
		arm.update(arm.descriptor().getProperty(EvalConfig.Arm.MODEL), model_);
		return arm;
	}

}
