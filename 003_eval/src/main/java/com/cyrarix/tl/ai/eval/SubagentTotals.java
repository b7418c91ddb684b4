package com.cyrarix.tl.ai.eval;

/**
 * Totals of everything that flowed through the subagents of one run, kept apart from the
 * parent's own tokens.
 */
public record SubagentTotals(int runs, int inputTokens, int cacheReadTokens, int outputTokens, int toolCalls) {

	/** The totals of a run that spawns nothing. */
	public static final SubagentTotals NONE = new SubagentTotals(0, 0, 0, 0, 0);

}
