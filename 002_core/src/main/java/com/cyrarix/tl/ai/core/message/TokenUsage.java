package com.cyrarix.tl.ai.core.message;

/**
 * The tokens a model call consumed.
 *
 * @param inputTokens
 *        Prompt tokens neither read from nor written to the cache.
 */
public record TokenUsage(int inputTokens, int outputTokens, int thinkingTokens, int cacheReadTokens,
		int cacheWriteTokens) {

	/** No tokens at all. */
	public static final TokenUsage EMPTY = new TokenUsage(0, 0, 0, 0, 0);

	/**
	 * Creates a usage from a prompt count that includes the cached tokens.
	 */
	public static TokenUsage fromCacheInclusivePrompt(int promptTokens, int cachedTokens, int outputTokens,
			int thinkingTokens) {
		return new TokenUsage(promptTokens - cachedTokens, outputTokens, thinkingTokens, cachedTokens, 0);
	}

	/**
	 * The sum of this and the given usage.
	 */
	public TokenUsage add(TokenUsage other) {
		if (other == null) {
			return this;
		}
		return new TokenUsage(inputTokens + other.inputTokens, outputTokens + other.outputTokens,
			thinkingTokens + other.thinkingTokens, cacheReadTokens + other.cacheReadTokens,
			cacheWriteTokens + other.cacheWriteTokens);
	}

	/**
	 * All tokens of the prompt, cached or not.
	 */
	public int promptTokens() {
		return inputTokens + cacheReadTokens + cacheWriteTokens;
	}

	/**
	 * All tokens of the call.
	 */
	public int totalTokens() {
		return promptTokens() + outputTokens + thinkingTokens;
	}
}
