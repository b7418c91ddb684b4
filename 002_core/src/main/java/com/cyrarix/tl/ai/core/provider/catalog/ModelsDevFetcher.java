/*
 * Loads model metadata in the models.dev layout, either from a snapshot bundled on the classpath
 * or over HTTP, and keeps only the requested models. Both paths pass JSON text to parse, which
 * walks provider id, then models, then model name, and hands each hit to toModelInfo. Lookups are
 * lenient: missing or non-numeric prices become 0 or null, missing limits become
 * Integer.MAX_VALUE, and a flag is true only when its JSON value is literally true. The result is
 * keyed by model name alone, so a name requested under two providers keeps the entry of the
 * provider iterated last.
 */
package com.cyrarix.tl.ai.core.provider.catalog;

import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads model catalogs in the models.dev format: a map of provider ids to their {@code models},
 * each with {@code cost}, {@code limit} and capability flags.
 */
public final class ModelsDevFetcher {

	/** The bundled catalog snapshot, a resource beside this class. */
	static final String SNAPSHOT = "models-snapshot.json";

	private ModelsDevFetcher() {
		// Utility class.
	}

	/**
	 * The requested models from the bundled snapshot, keyed by model name.
	 *
	 * @param requested
	 *        The model names by catalog provider id.
	 */
	public static Map<String, ModelInfo> loadSnapshot(Map<String, Set<String>> requested) {
		// The resource is resolved relative to this class's package; if it is missing, the result
		// is an empty map instead of an error.
		try (InputStream in = ModelsDevFetcher.class.getResourceAsStream(SNAPSHOT)) {
			if (in == null) {
				return Map.of();
			}
			return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), requested);
		} catch (IOException ex) {
			// Rethrown unchecked, so loadSnapshot declares no checked exception.
			throw new UncheckedIOException("Cannot read the bundled model catalog.", ex);
		}
	}

	/**
	 * The requested models from the catalog at the given URL, keyed by model name.
	 */
	public static Map<String, ModelInfo> fetch(String url, Map<String, Set<String>> requested, Duration deadline)
			throws IOException, InterruptedException {
		// A new client per call; the deadline bounds both the connect and the whole request.
		HttpClient client = HttpClient.newBuilder().connectTimeout(deadline).build();
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(deadline).GET()
			.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any status other than 200 is an error, including other 2xx codes.
		if (response.statusCode() != 200) {
			throw new IOException("HTTP status " + response.statusCode());
		}
		return parse(response.body(), requested);
	}

	private static Map<String, ModelInfo> parse(String json, Map<String, Set<String>> requested) throws IOException {
		Object catalog = JsonTree.parseValue(json);
		Map<String, ModelInfo> result = new LinkedHashMap<>();
		for (Map.Entry<String, Set<String>> provider : requested.entrySet()) {
			// get yields null for non-maps, so an unknown provider id makes every model lookup
			// under it null and those models are skipped without error.
			Object models = get(get(catalog, provider.getKey()), "models");
			for (String model : provider.getValue()) {
				Object entry = get(models, model);
				if (entry != null) {
					result.put(model, toModelInfo(entry));
				}
			}
		}
		return result;
	}

	private static ModelInfo toModelInfo(Object entry) {
		Object cost = get(entry, "cost");
		// Prices for prompts above 200 000 tokens; absent in most entries, giving a null tier.
		Object tier = get(cost, "context_over_200k");
		ModelInfo.TieredCost tieredCost = tier == null ? null : new ModelInfo.TieredCost(number(tier, "input"),
			number(tier, "output"), optional(tier, "cache_read"), optional(tier, "cache_write"));
		return new ModelInfo(
			new ModelInfo.ModelCost(number(cost, "input"), number(cost, "output"), optional(cost, "cache_read"),
				optional(cost, "cache_write"), optional(cost, "reasoning"), tieredCost),
			new ModelInfo.Limits(limit(get(entry, "limit"), "context"), limit(get(entry, "limit"), "output")),
			new ModelInfo.Capabilities(Boolean.TRUE.equals(get(entry, "tool_call")),
				Boolean.TRUE.equals(get(entry, "reasoning")), Boolean.TRUE.equals(get(entry, "attachment"))));
	}

	private static Object get(Object json, String key) {
		return json instanceof Map<?, ?> map ? map.get(key) : null;
	}

	private static double number(Object json, String key) {
		Double value = optional(json, key);
		// A missing or non-numeric required price counts as 0.
		return value == null ? 0 : value;
	}

	private static Double optional(Object json, String key) {
		return get(json, key) instanceof Number number ? number.doubleValue() : null;
	}

	private static int limit(Object json, String key) {
		// The cast truncates, and 0, negative or missing values map to Integer.MAX_VALUE, which
		// keeps the rule that no limit is 0. For example, 128000.0 gives 128000, and an absent
		// limit gives Integer.MAX_VALUE.
		int value = (int) number(json, key);
		return value > 0 ? value : Integer.MAX_VALUE;
	}
}
