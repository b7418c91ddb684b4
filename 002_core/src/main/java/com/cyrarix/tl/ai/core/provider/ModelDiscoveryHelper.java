package com.cyrarix.tl.ai.core.provider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the models the providers report through {@link LLMProviderConfig#discoverModels()}.
 */
public final class ModelDiscoveryHelper {

	private static final Map<String, List<String>> CACHE = new ConcurrentHashMap<>();

	private ModelDiscoveryHelper() {
		// Utility class.
	}

	/**
	 * The models the named provider reports, asked once until {@link #clearCache()}.
	 */
	public static List<String> discoverModels(String providerName, LLMProviderConfig provider) {
		return CACHE.computeIfAbsent(providerName, name -> List.copyOf(provider.discoverModels()));
	}

	/**
	 * The base URL without a trailing "/" and without a trailing "/v1", so that the caller can
	 * append the versioned path: "http://h:p/v1/" gives "http://h:p".
	 */
	public static String normalizeBaseUrl(String baseUrl) {
		String result = baseUrl.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		if (result.endsWith("/v1")) {
			result = result.substring(0, result.length() - "/v1".length());
		}
		return result;
	}

	/**
	 * Forgets all discovered models.
	 */
	public static void clearCache() {
		CACHE.clear();
	}
}
