package com.cyrarix.tl.ai.eval;

/**
 * How one repetition of one scenario came out.
 *
 * <p>
 * {@link #ERROR} is an infrastructure failure of the run and counts as neither pass nor fail.
 * {@link #COULD_NOT_RUN} means the eval never entered a run.
 * </p>
 */
public enum RunOutcome {

	/** The run reached the goal: the attempt passed. */
	PASS,

	/** The run finished cleanly and missed the goal. */
	FAIL,

	/** The run died of infrastructure and was not graded. */
	ERROR,

	/** The eval never entered a run. */
	COULD_NOT_RUN;

	/**
	 * Whether the attempt passed the goal.
	 */
	public boolean passed() {
		// ERROR is not a pass, but callers that count failures have to exclude it separately since
		// it is not FAIL either.
		return this == PASS;
	}

	/**
	 * Whether a run was entered at all: {@code false} only for {@link #COULD_NOT_RUN}.
	 */
	public boolean ran() {
		// ERROR still counts as ran, because the run was entered before infrastructure failed.
		return this != COULD_NOT_RUN;
	}

}
