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
	 * Forgets all discovered models.
	 */
	public static void clearCache() {
		CACHE.clear();
	}
}
