package com.cyrarix.tl.ai.core.tools.web;

import java.io.IOException;

/**
 * A search engine the web tools can query.
 */
public interface WebSearchEngine {

	/**
	 * Performs the search.
	 *
	 * @param query
	 *        The normalized request.
	 * @return The results.
	 */
	WebSearchResults search(WebSearchQuery query) throws IOException, InterruptedException;

	/**
	 * Whether the engine honours a {@link Freshness} window.
	 */
	boolean supportsFreshness();

	/**
	 * Whether the engine understands a language code.
	 */
	boolean supportsLanguage();

}
