package com.cyrarix.tl.ai.core.tools.web;

import java.util.List;

/**
 * A normalized question a {@link WebSearchEngine} gets asked.
 *
 * @param query
 *        The search phrase.
 * @param includeDomains
 *        Only results from these domains (empty: no restriction).
 * @param excludeDomains
 *        Never results from these domains.
 * @param count
 *        How many results to return.
 * @param freshness
 *        A date window the results must lie in, or <code>null</code> for any time.
 * @param language
 *        A language code (e.g. <code>en</code>) the results must be written in, or
 *        <code>null</code> for the engine default. Only honored by engines with
 *        {@link WebSearchEngine#supportsLanguage()}.
 */
public record WebSearchQuery(
		String query,
		List<String> includeDomains,
		List<String> excludeDomains,
		int count,
		Freshness freshness,
		String language) {

	/** The upper bound for {@link #count()}. */
	public static final int MAX_COUNT = 20;

	/** A query without domain filters, language or freshness. */
	public static WebSearchQuery of(String query, int count) {
		// Empty lists, not null, so callers can iterate the domain filters without a null check.
		// The count is passed through unchecked against MAX_COUNT.
		return new WebSearchQuery(query, List.of(), List.of(), count, null, null);
	}

}
