package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;

import java.util.List;
import java.util.Map;

/**
 * A configured provider of models: creates the {@link LLMProvider} through which its models
 * are reached.
 */
public interface LLMProviderConfig {

	/**
	 * Configuration of a {@link LLMProviderConfig}, keyed by its name.
	 */
	interface Config extends PolymorphicConfiguration<LLMProviderConfig> {

		/** The name of the provider. */
		@Name("name")
		String getName();

		/** The URL the provider's endpoints are appended to. */
		@Name("base-url")
		String getBaseUrl();

		/** The models the provider exposes. */
		@Name("models")
		@Format(CommaSeparatedStrings.class)
		List<String> getModels();

		/** The connect timeout in seconds. */
		@Name("connect-timeout")
		@IntDefault(30)
		int getConnectTimeout();

		/** The timeout of a whole request in seconds. */
		@Name("request-timeout")
		@IntDefault(300)
		int getRequestTimeout();

		/** Headers sent with every request. */
		@Name("custom-headers")
		Map<String, String> getCustomHeaders();

		/** The provider id of the model catalog, or {@code null} if the provider has none. */
		@Name("catalog-provider-id")
		@Nullable
		String getCatalogProviderId();
	}

	/**
	 * A new provider for the configured settings.
	 */
	LLMProvider createProvider();

	/**
	 * The models the provider reports on request.
	 */
	List<String> discoverModels();

	/**
	 * The configured models.
	 */
	List<String> getConfiguredModels();

	/**
	 * The provider id of the model catalog, or {@code null}.
	 */
	String getCatalogProviderId();
}
