package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.annotation.InApp;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Encrypted;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.tl.ai.core.tools.web.messages.BraveSearchResponse;
import com.cyrarix.tl.ai.core.tools.web.messages.BraveSearchResult;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Brave web search engine: one HTTP GET to its web search endpoint per search.
 *
 * <p>
 * The API key is sent as the subscription token. Domain filters become {@code site:} and
 * {@code -site:} words of the query; freshness and language are supported.
 * </p>
 */
@InApp
@Label("Brave")
public final class BraveSearchEngine implements WebSearchEngine {

	/**
	 * Configuration of the Brave search.
	 */
	public interface Config extends PolymorphicConfiguration<BraveSearchEngine> {

		/** Configuration name for {@link #getApiKey()}. */
		String API_KEY = "api-key";

		/** Configuration name for {@link #getBaseUrl()}. */
		String BASE_URL = "base-url";

		/** The Brave subscription token (encrypted). */
		@Name(API_KEY)
		@Encrypted
		@Mandatory
		String getApiKey();

		/** Base URL of the Brave search API. */
		@Name(BASE_URL)
		@StringDefault("https://api.search.brave.com")
		String getBaseUrl();

	}

	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	private final String _apiKey;

	private final String _baseUrl;

	private final SearchHttp _http;

	/** Creates a {@link BraveSearchEngine} from configuration. */
	@CalledByReflection
	public BraveSearchEngine(InstantiationContext context, Config config) {
		_apiKey = config.getApiKey();
		String base = config.getBaseUrl();
		_baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
		_http = new SearchHttp("Brave", HTTP_CLIENT, SearchHttp.Sleeper.SYSTEM, java.time.Clock.systemUTC());
	}

	@Override
	public boolean supportsFreshness() {
		return true;
	}

	@Override
	public boolean supportsLanguage() {
		return true;
	}

	@Override
	public WebSearchResults search(WebSearchQuery query) throws IOException, InterruptedException {
		StringBuilder q = new StringBuilder(query.query());
		if (!query.includeDomains().isEmpty()) {
			List<String> sites = new ArrayList<>();
			for (String domain : query.includeDomains()) {
				sites.add("site:" + domain);
			}
			q.append(" (").append(String.join(" OR ", sites)).append(')');
		}
		for (String domain : query.excludeDomains()) {
			q.append(" -site:").append(domain);
		}
		StringBuilder url = new StringBuilder(_baseUrl).append("/res/v1/web/search?q=").append(encode(q.toString()))
			.append("&count=").append(Math.max(1, Math.min(query.count(), WebSearchQuery.MAX_COUNT)));
		if (query.freshness() != null) {
			// Brave spells the windows pd, pw, pm and py (past day, week, ...).
			url.append("&freshness=p").append(query.freshness().externalName().charAt(0));
		}
		if (query.language() != null) {
			url.append("&search_lang=").append(encode(query.language()));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(url.toString()))
			.header("Accept", "application/json")
			.header("X-Subscription-Token", _apiKey)
			.timeout(TIMEOUT)
			.GET()
			.build();
		HttpResponse<String> response = _http.send(request);
		if (response.statusCode() / 100 != 2) {
			throw new IOException("Brave search failed (HTTP " + response.statusCode() + "): " + response.body());
		}
		return parseResponse(response.body());
	}

	/**
	 * The hits of a Brave answer. Malformed JSON becomes an IllegalArgumentException.
	 */
	static WebSearchResults parseResponse(String json) {
		BraveSearchResponse parsed;
		try {
			parsed = BraveSearchResponse.readBraveSearchResponse(new JsonReader(new StringR(json)));
		} catch (IOException ex) {
			throw new IllegalArgumentException("Malformed Brave response: " + ex.getMessage(), ex);
		}
		List<WebSearchHit> hits = new ArrayList<>();
		if (parsed.getWeb() != null) {
			for (BraveSearchResult result : parsed.getWeb().getResults()) {
				hits.add(new WebSearchHit(result.getTitle(), result.getUrl(), result.getDescription(), null));
			}
		}
		return new WebSearchResults(null, hits);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

}
