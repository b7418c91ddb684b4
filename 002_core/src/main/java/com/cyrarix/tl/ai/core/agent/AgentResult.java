package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.core.message.TokenUsage;

/**
 * The outcome of an agent run.
 *
 * @param stopReason
 *        Why the run ended.
 * @param turnsUsed
 *        The number of turns the run took.
 * @param totalUsage
 *        The tokens of all provider calls of the run.
 * @param errorKind
 *        The kind of the provider failure that ended the run, {@code null} if none.
 * @param errorMessage
 *        The message of that failure, {@code null} if none.
 */
public record AgentResult(StopReason stopReason, int turnsUsed, TokenUsage totalUsage, String errorKind,
		String errorMessage) {

	/**
	 * A result without failure details.
	 */
	public AgentResult(StopReason stopReason, int turnsUsed, TokenUsage totalUsage) {
		this(stopReason, turnsUsed, totalUsage, null, null);
	}

}
