package com.cyrarix.tl.ai.core.memory;

import com.cyrarix.tl.ai.core.message.Conversation;

/**
 * Makes a conversation smaller when it no longer fits the context window.
 *
 * <p>
 * A strategy may keep state across runs, such as a rolling summary.
 * </p>
 */
public interface CompactionStrategy {

	/**
	 * Replaces older messages of the conversation so that it comes down to about the target size.
	 *
	 * @param conversation
	 *        The conversation, changed in place.
	 * @param estimator
	 *        How sizes are estimated.
	 * @param targetTokens
	 *        The size to come down to.
	 * @param trigger
	 *        {@code "proactive"} or {@code "reactive"}.
	 */
	CompactionResult compact(Conversation conversation, TokenEstimator estimator, int targetTokens, String trigger);

}
