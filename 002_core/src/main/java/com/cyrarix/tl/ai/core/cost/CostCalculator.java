package com.cyrarix.tl.ai.core.cost;

import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;

/**
 * Prices a {@link TokenUsage} against a {@link ModelInfo.ModelCost price}.
 *
 * <p>
 * {@link CostBreakdown} holds which facet costs what.
 * </p>
 */
public final class CostCalculator {

	/** The prompt size above which the higher price tier applies. */
	public static final int TIER_THRESHOLD = 200_000;

	private static final double PER_MILLION = 1_000_000;

	private CostCalculator() {
		// Utility class.
	}

	/**
	 * The cost of the {@link TokenUsage usage} under the {@link ModelInfo.ModelCost price}.
	 *
	 * <p>
	 * Above {@value #TIER_THRESHOLD} prompt tokens, the listed
	 * {@link ModelInfo.ModelCost#tieredCost() tier price} applies to the whole request.
	 * </p>
	 *
	 * <p>
	 * Cache reads and cache writes without a price of their own are counted at the input rate.
	 * </p>
	 *
	 * <p>
	 * Prices without a {@link ModelInfo.ModelCost#reasoning() reasoning rate}, and tier prices,
	 * count thinking tokens at the output rate.
	 * </p>
	 *
	 * @param price
	 *        The price from the catalog. May be {@code null}.
	 * @param usage
	 *        The usage the model was billed for. May be {@code null}.
	 * @return Never {@code null}. {@link CostBreakdown#ZERO} when no price is known.
	 */
	public static CostBreakdown costOf(ModelInfo.ModelCost price, TokenUsage usage) {
		if (price == null || usage == null) {
			return CostBreakdown.ZERO;
		}

		ModelInfo.TieredCost tier = price.tieredCost();
		boolean tiered = tier != null && usage.promptTokens() > TIER_THRESHOLD;

		double input = tiered ? tier.input() : price.input();
		double output = tiered ? tier.output() : price.output();
		double cacheRead = orElse(tiered ? tier.cacheRead() : price.cacheRead(), input);
		double cacheWrite = orElse(tiered ? tier.cacheWrite() : price.cacheWrite(), input);
		double reasoning = tiered ? output : orElse(price.reasoning(), output);

		// Thinking tokens are part of the completion tokens. Bill them once, at their rate, and only
		// non-negative - a provider reporting more thinking than completion tokens must not push the
		// output below zero.
		int reasoningTokens = Math.max(0, Math.min(usage.thinkingTokens(), usage.outputTokens()));
		int outputTokens = usage.outputTokens() - reasoningTokens;

		return new CostBreakdown(
			cost(usage.inputTokens(), input),
			cost(outputTokens, output),
			cost(reasoningTokens, reasoning),
			cost(usage.cacheReadTokens(), cacheRead),
			cost(usage.cacheWriteTokens(), cacheWrite));
	}

	private static double cost(int tokens, double pricePerMillion) {
		if (tokens <= 0) {
			return 0;
		}
		return ((double) tokens * pricePerMillion) / PER_MILLION;
	}

	private static double orElse(Double price, double fallback) {
		return price != null ? price.doubleValue() : fallback;
	}
}
