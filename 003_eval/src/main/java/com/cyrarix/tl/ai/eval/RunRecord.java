package com.cyrarix.tl.ai.eval;

import java.util.List;

/**
 * Everything known about one repetition of one scenario.
 *
 * <p>
 * The tokens count the parent loop only; subagent usage is kept in {@link #subagents()}.
 * {@link #error()} doubles as the reason a run could not be made ({@link RunOutcome#COULD_NOT_RUN}).
 * </p>
 */
public record RunRecord(
	String scenarioId,
	String arm,
	String model,
	String agent,
	int repeat,
	RunOutcome outcome,
	int turns,
	int inputTokens,
	int cacheReadTokens,
	int outputTokens,
	long durationMs,
	String stopReason,
	List<String> toolCalls,
	List<Verdict> verdicts,
	String response,
	String error,
	SubagentTotals subagents) {

	/**
	 * Constructs a record without subagent totals.
	 */
	public RunRecord(String scenarioId_, String arm_, String model_, String agent_, int repeat_, RunOutcome outcome_,
			int turns_, int inputTokens_, int cacheReadTokens_, int outputTokens_, long durationMs_,
			String stopReason_, List<String> toolCalls_, List<Verdict> verdicts_, String response_, String error_) {
		// Records made this way carry SubagentTotals.NONE, so subagents() is never null here.
		this(scenarioId_, arm_, model_, agent_, repeat_, outcome_, turns_, inputTokens_, cacheReadTokens_,
			outputTokens_, durationMs_, stopReason_, toolCalls_, verdicts_, response_, error_, SubagentTotals.NONE);
	}

	/** The {@code stopReason} of a record whose run never entered. */
	public static final String NOT_RUN = "NOT_RUN";

	/** The record of a repetition that could not be run. */
	public static RunRecord couldNotRun(String scenarioId_, EvalConfig.Arm arm_, int repeat_, String reason_) {
		// All counters are zero and stopReason is NOT_RUN; the reason goes into error, and the arm
		// supplies name, model and agent.
		return new RunRecord(scenarioId_, arm_.getName(), arm_.getModel(), arm_.getAgent(), repeat_,
			RunOutcome.COULD_NOT_RUN, 0, 0, 0, 0, 0, NOT_RUN, List.of(), List.of(), "", reason_);
	}

	/**
	 * The labels of the verdicts that failed: the lines an attempt missed.
	 */
	public List<String> failedGraders() {
		// Order follows the verdicts list; a COULD_NOT_RUN record has no verdicts and so reports
		// no failed graders.
		return verdicts().stream().filter(v -> !v.passed()).map(Verdict::label).toList();
	}

}
