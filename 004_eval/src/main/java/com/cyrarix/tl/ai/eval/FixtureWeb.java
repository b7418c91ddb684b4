package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.tl.ai.core.tools.web.WebSearchEngine;
import com.cyrarix.tl.ai.core.tools.web.WebSearchHit;
import com.cyrarix.tl.ai.core.tools.web.WebSearchQuery;
import com.cyrarix.tl.ai.core.tools.web.WebSearchResults;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web of the offline tests: the hits of given queries and the pages at given addresses.
 * {@link Engine} answers webSearch from it (configured as the search engine in the test layer).
 */
public final class FixtureWeb {

	/**
	 * A page of the fixture web, as Markdown.
	 */
	public record Page(String url, String title, String markdown) {
		// Value.
	}

	private static final Map<String, List<WebSearchHit>> SEARCHES = new ConcurrentHashMap<>();

	private static final Map<String, Page> PAGES = new ConcurrentHashMap<>();

	private FixtureWeb() {
		// Static only.
	}

	/**
	 * Makes a search for exactly this query find the hits.
	 */
	public static void search(String query, WebSearchHit... hits) {
		SEARCHES.put(query.strip(), List.of(hits));
	}

	/**
	 * Puts a page at the address.
	 */
	public static void page(String url, String title, String markdown) {
		PAGES.put(url, new Page(url, title, markdown));
	}

	/**
	 * The page at the address, or {@code null}.
	 */
	public static Page pageAt(String url) {
		return PAGES.get(url);
	}

	/**
	 * Forgets all searches and pages.
	 */
	public static void clear() {
		SEARCHES.clear();
		PAGES.clear();
	}

	/**
	 * The search engine over the fixture web: a query finds what {@link FixtureWeb#search} gave
	 * it, any other query nothing.
	 */
	public static class Engine implements WebSearchEngine {

		/**
		 * Creates the engine from configuration.
		 */
		public Engine(InstantiationContext context, PolymorphicConfiguration<?> config) {
			// Nothing configurable.
		}

		@Override
		public WebSearchResults search(WebSearchQuery query) {
			List<WebSearchHit> hits = SEARCHES.getOrDefault(query.query().strip(), List.of());
			return new WebSearchResults(null, hits.subList(0, Math.min(hits.size(), Math.max(1, query.count()))));
		}

		@Override
		public boolean supportsFreshness() {
			return false;
		}

		@Override
		public boolean supportsLanguage() {
			return false;
		}
	}
}
