/*
 * Turns a WebSearchQuery into a Tavily JSON request, sends it through a SearchHttp that paces and
 * retries, and maps the JSON answer to WebSearchResults. The configuration is copied into fields
 * when the engine is built, and searches read only those fields. All instances share one
 * HttpClient, but each has its own SearchHttp, so the pacing state belongs to one engine instance.
 */
package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.annotation.InApp;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Encrypted;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.BooleanDefault;
import com.cyrarix.basic.config.annotation.defaults.FormattedDefault;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.tl.ai.core.tools.util.DataClassSerializer;
import com.cyrarix.tl.ai.core.tools.web.messages.TavilySearchRequest;
import com.cyrarix.tl.ai.core.tools.web.messages.TavilySearchResponse;
import com.cyrarix.tl.ai.core.tools.web.messages.TavilySearchResult;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Tavily web search engine: one HTTP POST to its {@code /search} endpoint per search.
 *
 * <p>
 * The API key is sent as a {@code Bearer} token. Freshness is supported as a time range; language
 * is not supported.
 * </p>
 */
@InApp
@Label("Tavily")
public final class TavilySearchEngine implements WebSearchEngine {

	// ═══════════════════════════════════════════════════════════════════════
	// Types
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * Configuration of the Tavily search.
	 */
	public interface Config extends PolymorphicConfiguration<TavilySearchEngine> {

		/** Configuration name for {@link #getApiKey()}. */
		String API_KEY = "api-key";

		/** Configuration name for {@link #getBaseUrl()}. */
		String BASE_URL = "base-url";

		/** Configuration name for {@link #getSearchDepth()}. */
		String SEARCH_DEPTH = "search-depth";

		/** Configuration name for {@link #getIncludeAnswer()}. */
		String INCLUDE_ANSWER = "include-answer";

		/** Configuration name for {@link #getIncludeRawContent()}. */
		String INCLUDE_RAW_CONTENT = "include-raw-content";

		/**
		 * The Tavily API key (encrypted).
		 */
		@Name(API_KEY)
		@Encrypted
		@Mandatory
		String getApiKey();

		/**
		 * Base URL of the Tavily API.
		 */
		@Name(BASE_URL)
		@StringDefault("https://api.tavily.com")
		String getBaseUrl();

		/**
		 * How deep the search looks: {@link SearchDepth#BASIC} or {@link SearchDepth#ADVANCED}.
		 */
		@Name(SEARCH_DEPTH)
		@FormattedDefault("BASIC")
		SearchDepth getSearchDepth();

		/**
		 * Whether Tavily adds its own answer to the hits.
		 */
		@Name(INCLUDE_ANSWER)
		@BooleanDefault(true)
		boolean getIncludeAnswer();

		/**
		 * Whether Tavily includes the raw content of the result pages.
		 */
		@Name(INCLUDE_RAW_CONTENT)
		@BooleanDefault(false)
		boolean getIncludeRawContent();

	}

	// ═══════════════════════════════════════════════════════════════════════
	// Implementation
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * Connect and request timeout of a search.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	/**
	 * Shared by all engines; the connect timeout is set here, the timeout of each request on the
	 * request itself.
	 */
	private static final java.net.http.HttpClient HTTP_CLIENT = java.net.http.HttpClient.newBuilder()
		.connectTimeout(TIMEOUT)
		.build();

	private final String _apiKey;

	private final String _baseUrl;

	private final SearchDepth _searchDepth;

	private final boolean _includeAnswer;

	private final boolean _includeRawContent;

	/**
	 * Created once per engine, so all searches through this instance share one pacing schedule.
	 */
	private final SearchHttp _http;

	/** Creates a {@link TavilySearchEngine} from configuration. */
	@CalledByReflection
	public TavilySearchEngine(InstantiationContext context, Config config) {
		this(config, SearchHttp.Sleeper.SYSTEM);
	}

	/**
	 * Lets a caller supply its own Sleeper; the clock is always the system UTC clock.
	 */
	TavilySearchEngine(Config config, SearchHttp.Sleeper sleeper) {
		_apiKey = config.getApiKey();
		_baseUrl = config.getBaseUrl();
		_searchDepth = config.getSearchDepth();
		_includeAnswer = config.getIncludeAnswer();
		_includeRawContent = config.getIncludeRawContent();
		_http = new SearchHttp("Tavily", HTTP_CLIENT, sleeper, java.time.Clock.systemUTC());
	}

	@Override
	public boolean supportsFreshness() {
		// Matches search, which sends the query's freshness as a time range.
		return true;
	}

	@Override
	public boolean supportsLanguage() {
		// search sets no language on the request.
		return false;
	}

	@Override
	public WebSearchResults search(WebSearchQuery query) throws IOException, InterruptedException {
		TavilySearchRequest request = TavilySearchRequest.create();
		request.setQuery(query.query());
		// Clamps the count into 1 to 20: 0 becomes 1 and 50 becomes 20.
		request.setMaxResults(Math.max(1, Math.min(query.count(), 20)));
		request.setSearchDepth(_searchDepth.apiValue());
		request.setIncludeAnswer(_includeAnswer);
		request.setIncludeRawContent(_includeRawContent);
		// An empty domain list is left out of the request rather than sent empty.
		if (!query.includeDomains().isEmpty()) {
			request.setIncludeDomains(query.includeDomains());
		}
		if (!query.excludeDomains().isEmpty()) {
			request.setExcludeDomains(query.excludeDomains());
		}
		// A null freshness means no time range is sent.
		if (query.freshness() != null) {
			request.setTimeRange(query.freshness().externalName());
		}
		String payload = DataClassSerializer.toJson(request, TavilySearchEngine.class, "search()");

		String base = _baseUrl.endsWith("/") ? _baseUrl.substring(0, _baseUrl.length() - 1) : _baseUrl;
		HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(base + "/search"))
			.header("Content-Type", "application/json")
			.header("Authorization", "Bearer " + _apiKey)
			.timeout(TIMEOUT)
			.POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
			.build();

		// Rate-limit and unavailable answers have already been retried inside send; what comes
		// back is the final answer.
		HttpResponse<String> response = _http.send(httpRequest);
		// Any status outside 200 to 299 fails the search, with the response body in the message.
		if (response.statusCode() / 100 != 2) {
			throw new IOException("Tavily search failed (HTTP " + response.statusCode() + "): " + response.body());
		}
		return parseResponse(response.body());
	}

	/**
	 * Static and free of engine state. Malformed JSON becomes an unchecked
	 * IllegalArgumentException, not an IOException.
	 */
	static WebSearchResults parseResponse(String json) {
		TavilySearchResponse parsed;
		try {
			parsed = TavilySearchResponse.readTavilySearchResponse(new JsonReader(new StringR(json)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Malformed Tavily response: " + e.getMessage(), e);
		}

		List<WebSearchHit> hits = new ArrayList<>();
		for (TavilySearchResult result : parsed.getResults()) {
			String rawContent = result.getRawContent();
			// An empty raw content is passed on as null, the same as a missing one.
			String content = rawContent == null || rawContent.isEmpty() ? null : rawContent;
			hits.add(new WebSearchHit(result.getTitle(), result.getUrl(), result.getContent(), content));
		}

		String answer = parsed.getAnswer();
		// An empty answer is also turned into null, so callers need to test only for null.
		if (answer != null && answer.isEmpty()) {
			answer = null;
		}

		return new WebSearchResults(answer, hits);
	}

}
