package com.cyrarix.tl.ai.core.agent;

/**
 * Why an agent run ended.
 */
public enum StopReason {

	/** The agent gave its answer. */
	COMPLETE,

	/** The last reply held no text for the user and no tool call. */
	NO_ANSWER,

	/** The last reply reached the output limit before it was complete. */
	OUTPUT_LIMIT,

	/** The run used all turns it was allowed. */
	MAX_TURNS,

	/** The reply was refused by the response validator, or the run was refused before it began. */
	REJECTED,

	/** The run was cancelled. */
	ABORTED,

	/** The infrastructure failed. */
	ERROR,

	/** The conversation no longer fits the model's context window. */
	CONTEXT_OVERFLOW,

	/** The run's token allowance is spent. */
	BUDGET_EXHAUSTED;

}
