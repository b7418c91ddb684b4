package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.agent.StopReason;

/**
 * Runs one scenario once on one arm and grades the run.
 */
public final class EvalRunner {

	/** The label of the verdict on how the run ended. */
	static final String RUN_COMPLETED = "run-completed";

	private EvalRunner() {
		// Static only.
	}

	/**
	 * Whether the run ended as it should: stopped by the model's own answer and without an error.
	 */
	public static Verdict completionVerdict(StopReason reason_, String error_) {
		if (error_ != null) {
			return Verdict.fail(RUN_COMPLETED, "the run failed: " + error_);
		}
		if (reason_ != StopReason.COMPLETE) {
			return Verdict.fail(RUN_COMPLETED, "the run stopped with " + reason_);
		}
		return Verdict.pass(RUN_COMPLETED, "stopped with " + reason_);
	}

}
