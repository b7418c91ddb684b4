package com.cyrarix.tl.ai.core.provider.chatcompletions;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.annotation.InApp;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Encrypted;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.tl.ai.core.provider.AuthScheme;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.LLMProviderConfig;

import java.util.List;
import java.util.Map;

/**
 * {@link LLMProviderConfig} for servers speaking the Chat Completions format.
 */
@Label("Chat Completions")
@InApp
public class ChatCompletionsProviderConfig implements LLMProviderConfig {

	/**
	 * Configuration interface for {@link ChatCompletionsProviderConfig}.
	 */
	public interface Config extends LLMProviderConfig.Config {

		/** The API key. */
		@Name("api-key")
		@Nullable
		@Encrypted
		String getApiKey();

		@Override
		@Mandatory
		String getBaseUrl();

		/** The path of the endpoint, with an optional {@code {model}} placeholder. */
		@Name("path")
		@Nullable
		String getPath();

		/** Query parameters appended to every request, e.g. {@code api-version}. */
		@Name("query-params")
		Map<String, String> getQueryParams();

		/** How the API key is sent. */
		@Name("auth-scheme")
		AuthScheme getAuthScheme();

		/** The request field that limits the output tokens. */
		@Name("token-limit-param")
		TokenLimitParam getTokenLimitParam();
	}

	private final Config _config;

	/**
	 * Creates a {@link ChatCompletionsProviderConfig} from configuration.
	 */
	@CalledByReflection
	public ChatCompletionsProviderConfig(InstantiationContext context, Config config) {
		_config = config;
	}

	@Override
	public LLMProvider createProvider() {
		return new ChatCompletionsProvider(_config.getApiKey(), _config.getBaseUrl(), _config.getConnectTimeout(),
			_config.getRequestTimeout(), _config.getCustomHeaders(), _config.getPath(), _config.getQueryParams(),
			_config.getAuthScheme(), _config.getTokenLimitParam());
	}

	@Override
	public List<String> discoverModels() {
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
