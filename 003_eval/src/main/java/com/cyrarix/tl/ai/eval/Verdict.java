package com.cyrarix.tl.ai.eval;

/**
 * The grading of one expectation: its label, whether it passed, and details of what was seen.
 */
public record Verdict(String label, boolean passed, String detail) {

	/**
	 * A passing verdict.
	 */
	public static Verdict pass(String label_, String detail_) {
		// The detail is kept for reports whether the verdict passed or failed.
		return new Verdict(label_, true, detail_);
	}

	/**
	 * A failing verdict.
	 */
	public static Verdict fail(String label_, String detail_) {
		return new Verdict(label_, false, detail_);
	}

}
