/*
 * Configuration-backed factory for BedrockConverseProvider: the framework instantiates it through
 * the reflective constructor with a Config, and createProvider builds a provider from the stored
 * settings, including timeouts and custom headers taken from the base configuration. Model names
 * are never discovered remotely; only the list the user configures is reported.
 */
package com.cyrarix.tl.ai.core.provider.bedrock;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.annotation.InApp;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Encrypted;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.order.DisplayOrder;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.LLMProviderConfig;

import java.util.List;
import java.util.Map;

/**
 * {@link LLMProviderConfig} for AWS Bedrock Converse Streaming.
 *
 * <p>
 * Creates a {@link BedrockConverseProvider} adapter. {@link #discoverModels()}
 * always returns an empty list, {@link #getConfiguredModels()} returns the
 * user-configured model list, and {@link #getCatalogProviderId()} returns the
 * configured catalog provider id.
 * </p>
 */
@Label("AWS Bedrock")
@InApp
public class BedrockConverseProviderConfig implements LLMProviderConfig {

	/**
	 * Configuration interface for {@link BedrockConverseProviderConfig}.
	 */
	@DisplayOrder({
		"catalog-provider-id",
		"base-url",
		Config.API_KEY,
		"models",
		"connect-timeout",
		"request-timeout",
		"custom-headers"
	})
	public interface Config extends LLMProviderConfig.Config {

		/** Property name for {@link #getApiKey()}. */
		String API_KEY = "api-key";

		// Nullable, so createProvider may pass a null key on to the provider.
		@Name(API_KEY)
		@Nullable
		@Encrypted
		String getApiKey();

		void setApiKey(String value);

		// Redeclared only to add @Mandatory, making the base URL required for this provider.
		@Override
		@Mandatory
		String getBaseUrl();

		void setBaseUrl(String value);

		void setModels(List<String> value);
	}

	private final Config _config;

	/**
	 * Creates a {@link BedrockConverseProviderConfig} from configuration.
	 *
	 * @param context
	 *        The instantiation context.
	 * @param config
	 *        The provider configuration.
	 */
	@CalledByReflection
	public BedrockConverseProviderConfig(InstantiationContext context, Config config) {
		_config = config;
	}

	@Override
	public LLMProvider createProvider() {
		// A new provider is built on every call, reading the current configuration values each
		// time.
		return new BedrockConverseProvider(
			_config.getApiKey(),
			_config.getBaseUrl(),
			_config.getConnectTimeout(),
			_config.getRequestTimeout(),
			_config.getCustomHeaders());
	}

	/**
	 * Always returns an empty list.
	 */
	@Override
	public List<String> discoverModels() {
		return List.of();
	}

	/**
	 * Returns the user-configured model names.
	 */
	@Override
	public List<String> getConfiguredModels() {
		List<String> models = _config.getModels();
		// A missing model list becomes an immutable empty list, so callers never receive null.
		return models != null ? models : List.of();
	}

	@Override
	public String getCatalogProviderId() {
		return _config.getCatalogProviderId();
	}

}
