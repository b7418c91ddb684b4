package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.session.Citation;

import java.util.List;

/**
 * What a run wrote down at the end: the question, the model's raw answer, the answer as a reader
 * sees it, and the citations the answer carries.
 *
 * <p>
 * Anything that judges the <em>words</em> of an answer reads {@link #answer()}.
 * </p>
 */
public record RunAnswer(String question, String rawAnswer, String answer, List<Citation> citations) {

	/** The answer of a run from which nothing was written: no text, no citations. */
	public static RunAnswer none(String question) {
		// Empty answer text makes the judge fail with "no answer to judge" without asking a model.
		return new RunAnswer(question, "", "", List.of());
	}
}
