package com.cyrarix.tl.ai.core.provider.catalog;

/**
 * The catalog entry of a model: its price, limits and capabilities.
 */
public record ModelInfo(ModelCost cost, Limits limits, Capabilities capabilities) {

	/**
	 * Prices in USD per million tokens.
	 *
	 * @param cacheRead
	 *        The price of cache reads, or {@code null} if not priced separately.
	 * @param cacheWrite
	 *        The price of cache writes, or {@code null} if not priced separately.
	 * @param reasoning
	 *        The price of reasoning tokens, or {@code null} if billed as output.
	 * @param tieredCost
	 *        The prices for prompts above 200 000 tokens, or {@code null}.
	 */
	public record ModelCost(double input, double output, Double cacheRead, Double cacheWrite, Double reasoning,
			TieredCost tieredCost) {
		// Record.
	}

	/**
	 * Prices in USD per million tokens for prompts above 200 000 tokens.
	 */
	public record TieredCost(double input, double output, Double cacheRead, Double cacheWrite) {
		// Record.
	}

	/**
	 * The token limits; never {@code 0}, an unknown limit is {@link Integer#MAX_VALUE}.
	 */
	public record Limits(int contextWindow, int maxOutput) {
		// Record.
	}

	/**
	 * What the model can do.
	 *
	 * @param attachment
	 *        Whether the model takes images and documents.
	 */
	public record Capabilities(boolean toolCall, boolean reasoning, boolean attachment) {
		// Record.
	}
}
