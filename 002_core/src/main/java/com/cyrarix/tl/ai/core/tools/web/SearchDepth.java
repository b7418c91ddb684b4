/*
 * Maps each search depth to the word the search request carries, read through apiValue.
 */
package com.cyrarix.tl.ai.core.tools.web;

/**
 * How deep a search looks, as the search engine's API spells it.
 */
public enum SearchDepth {

	/** Basic search. */
	BASIC("basic"),

	/** Advanced, deeper search. */
	ADVANCED("advanced");

	private final String _apiValue;

	SearchDepth(String apiValue) {
		_apiValue = apiValue;
	}

	/** The value the search engine's API expects. */
	public String apiValue() {
		return _apiValue;
	}

}
