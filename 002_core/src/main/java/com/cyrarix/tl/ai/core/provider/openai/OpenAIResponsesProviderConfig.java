/*
 * Makes the OpenAI Responses API a configurable provider: the nested Config holds an optional
 * encrypted API key and a required base URL, and createProvider passes these together with the
 * timeouts and custom headers to a new OpenAIResponsesProvider. Models are not discovered, so only
 * the configured list is offered.
 */
package com.cyrarix.tl.ai.core.provider.openai;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.annotation.InApp;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Encrypted;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.LLMProviderConfig;

import java.util.List;

/**
 * {@link LLMProviderConfig} for the OpenAI Responses API.
 */
@Label("OpenAI Responses")
@InApp
public class OpenAIResponsesProviderConfig implements LLMProviderConfig {

	/**
	 * Configuration interface for {@link OpenAIResponsesProviderConfig}.
	 */
	public interface Config extends LLMProviderConfig.Config {

		/** The API key, sent as bearer token. */
		@Name("api-key")
		@Nullable
		@Encrypted
		String getApiKey();

		/**
		 * Redeclared here only to make the base URL required for this provider.
		 */
		@Override
		@Mandatory
		String getBaseUrl();
	}

	private final Config _config;

	/**
	 * Creates a {@link OpenAIResponsesProviderConfig} from configuration.
	 */
	@CalledByReflection
	public OpenAIResponsesProviderConfig(InstantiationContext context, Config config) {
		_config = config;
	}

	@Override
	public LLMProvider createProvider() {
		// The key may be null, as the option is nullable.
		return new OpenAIResponsesProvider(_config.getApiKey(), _config.getBaseUrl(), _config.getConnectTimeout(),
			_config.getRequestTimeout(), _config.getCustomHeaders());
	}

	@Override
	public List<String> discoverModels() {
		// Always empty, so the provider offers only the models listed in its configuration.
		return List.of();
	}

	@Override
	public List<String> getConfiguredModels() {
		return _config.getModels();
	}

	@Override
	public String getCatalogProviderId() {
		return _config.getCatalogProviderId();
	}
}
