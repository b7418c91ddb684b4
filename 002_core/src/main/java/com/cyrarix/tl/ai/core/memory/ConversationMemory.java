package com.cyrarix.tl.ai.core.memory;

import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TokenUsage;

/**
 * A conversation that is compacted when it comes near the end of the model's context window.
 *
 * <p>
 * Its size is taken from the provider's last reported usage where there is one, and estimated for
 * the messages added since.
 * </p>
 */
public class ConversationMemory {

	private final Conversation _conversation;

	private final TokenEstimator _estimator;

	private final CompactionStrategy _strategy;

	private final int _contextWindowTokens;

	private final int _reserveTokens;

	/** The tokens the provider reported for the first {@link #_baselineSize} messages; -1 if none. */
	private int _baselineTokens = -1;

	private int _baselineSize;

	/**
	 * Creates a {@link ConversationMemory}.
	 *
	 * @param contextWindowTokens
	 *        The model's context window.
	 * @param reserveTokens
	 *        The room kept free for the reply and the tools; compaction starts when less is left.
	 */
	public ConversationMemory(Conversation conversation, TokenEstimator estimator, CompactionStrategy strategy,
			int contextWindowTokens, int reserveTokens) {
		_conversation = conversation;
		_estimator = estimator;
		_strategy = strategy;
		_contextWindowTokens = contextWindowTokens;
		_reserveTokens = reserveTokens;
	}

	/**
	 * The conversation.
	 */
	public Conversation conversation() {
		return _conversation;
	}

	/**
	 * The estimated size of the conversation.
	 */
	public synchronized int estimateTokens() {
		int size = _conversation.size();
		if (_baselineTokens < 0 || _baselineSize > size) {
			return _estimator.estimateTokens(_conversation.messages());
		}
		return _baselineTokens
			+ _estimator.estimateTokens(_conversation.messages().subList(_baselineSize, size));
	}

	/**
	 * Whether the conversation leaves less than the reserve free in the context window.
	 */
	public boolean shouldCompact() {
		return estimateTokens() > _contextWindowTokens - _reserveTokens;
	}

	/**
	 * Compacts the conversation to about half of what may be used of the window.
	 */
	public synchronized CompactionResult compact(String trigger) {
		int target = Math.max(0, (_contextWindowTokens - _reserveTokens) / 2);
		CompactionResult result = _strategy.compact(_conversation, _estimator, target, trigger);
		_baselineTokens = -1;
		return result;
	}

	/**
	 * Takes the usage of the reply just added as the size of the conversation so far.
	 */
	public synchronized void updateTokenBaseline(TokenUsage usage) {
		if (usage == null || usage.promptTokens() + usage.outputTokens() <= 0) {
			return;
		}
		_baselineTokens = usage.promptTokens() + usage.outputTokens();
		_baselineSize = _conversation.size();
	}

}
