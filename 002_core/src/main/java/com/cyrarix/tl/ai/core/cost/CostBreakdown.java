package com.cyrarix.tl.ai.core.cost;

/**
 * The cost of one token usage, split by what the tokens paid for.
 *
 * @param input
 *        Uncached prompt tokens - the input price.
 * @param output
 *        Visible completion tokens - the output price.
 * @param reasoning
 *        Hidden thinking tokens - priced at the reasoning rate where one is given, otherwise at
 *        the output rate.
 * @param cacheRead
 *        Cache reads.
 * @param cacheWrite
 *        Cache writes.
 */
public record CostBreakdown(double input, double output, double reasoning, double cacheRead, double cacheWrite) {

	/** The cost when no price is known. */
	public static final CostBreakdown ZERO = new CostBreakdown(0, 0, 0, 0, 0);

	/** The full cost of the calls. */
	public double total() {
		return input + output + reasoning + cacheRead + cacheWrite;
	}
}
