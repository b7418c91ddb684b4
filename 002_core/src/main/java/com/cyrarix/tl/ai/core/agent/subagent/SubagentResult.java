package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.core.agent.AgentResult;
import com.cyrarix.tl.ai.core.agent.StopReason;

/**
 * What a subagent run gave back.
 *
 * @param finalText
 *        The subagent's last answer.
 * @param result
 *        The outcome of its run.
 */
public record SubagentResult(String finalText, AgentResult result) {

	/**
	 * Whether the run ended at one of its limits rather than with a complete answer.
	 */
	public boolean stoppedAtLimit() {
		StopReason reason = result == null ? null : result.stopReason();
		return reason == StopReason.MAX_TURNS || reason == StopReason.BUDGET_EXHAUSTED
			|| reason == StopReason.OUTPUT_LIMIT;
	}

}
