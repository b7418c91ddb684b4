package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.tools.web.WebSearchHit;

/**
 * The fixture web of the research questions: the pages that answer them and the searches that
 * find these pages.
 */
public final class ResearchFixture {

	private static final String HINTON = "https://nobel.test/hinton";

	private ResearchFixture() {
		// Static only.
	}

	/**
	 * Replaces the fixture web by the research corpus.
	 */
	public static void install() {
		FixtureWeb.clear();
		String fact = "Geoffrey Hinton, who shares the 2024 Nobel Prize in Physics with John Hopfield, earned his PhD"
			+ " in artificial intelligence at the University of Edinburgh in 1978.";
		for (String query : new String[] { "Geoffrey Hinton PhD", "Geoffrey Hinton PhD university",
			"2024 Nobel Prize in Physics laureates" }) {
			FixtureWeb.search(query, new WebSearchHit("Geoffrey Hinton - biography", HINTON, fact, ""));
		}
		FixtureWeb.page(HINTON, "Geoffrey Hinton - biography", "# Geoffrey Hinton\n\n" + fact
			+ "\n\nJohn Hopfield, born 1933, is the elder of the two laureates.");
	}
}
