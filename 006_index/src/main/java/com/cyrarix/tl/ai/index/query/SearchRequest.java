package com.cyrarix.tl.ai.index.query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What to search for, and where.
 * 
 * @param query
 *        The words to search for; {@code null} for a search of similar objects.
 * @param types
 *        The qualified names of the types to search; empty for all indexed types.
 * @param filters
 *        Per keyword the values of which a hit must carry one.
 * @param scopes
 *        The ids of the scopes to search in; empty for all readable ones.
 * @param mode
 *        Words, meaning or both.
 * @param limit
 *        The most hits.
 * @param minRevision
 *        The revision the index must have reached before the search; 0 for no wait.
 * @param waitMillis
 *        How long to wait at most for {@code minRevision}.
 */
public record SearchRequest(String query, Set<String> types, Map<String, Set<String>> filters, Set<String> scopes,
		SearchMode mode, int limit, long minRevision, long waitMillis) {

	/** The number of hits of a search that sets no limit. */
	public static final int DEFAULT_LIMIT = 10;

	/**
	 * A hybrid search for the words in all indexed types.
	 */
	public static SearchRequest of(String query) {
		return new SearchRequest(query, Set.of(), Map.of(), Set.of(), SearchMode.HYBRID, DEFAULT_LIMIT, 0, 0);
	}

	/** This request restricted to the given types. */
	public SearchRequest withTypes(Set<String> newTypes) {
		return new SearchRequest(query, Set.copyOf(newTypes), filters, scopes, mode, limit, minRevision, waitMillis);
	}

	/** This request restricted by the given keyword values. */
	public SearchRequest withFilters(Map<String, Set<String>> newFilters) {
		Map<String, Set<String>> copy = new LinkedHashMap<>();
		newFilters.forEach((keyword, values) -> copy.put(keyword, Set.copyOf(values)));
		return new SearchRequest(query, types, copy, scopes, mode, limit, minRevision, waitMillis);
	}

	/** This request restricted to the given scopes. */
	public SearchRequest withScopes(Set<String> newScopes) {
		return new SearchRequest(query, types, filters, Set.copyOf(newScopes), mode, limit, minRevision, waitMillis);
	}

	/** This request in the given mode. */
	public SearchRequest withMode(SearchMode newMode) {
		return new SearchRequest(query, types, filters, scopes, newMode, limit, minRevision, waitMillis);
	}

	/** This request with the given number of hits. */
	public SearchRequest withLimit(int newLimit) {
		return new SearchRequest(query, types, filters, scopes, mode, newLimit, minRevision, waitMillis);
	}

	/** This request, waiting at most {@code millis} for the index to reach the revision. */
	public SearchRequest withMinRevision(long revision, long millis) {
		return new SearchRequest(query, types, filters, scopes, mode, limit, revision, millis);
	}
}
