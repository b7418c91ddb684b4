package com.cyrarix.tl.ai.core.provider.health;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;

import java.util.List;
import java.util.Map;

/**
 * The models to fall over to when a model is not available.
 */
public interface FailoverConfig extends ConfigurationItem {

	/** The chains by their primary model. */
	@Name("chains")
	@EntryTag("chain")
	@Key("model")
	Map<String, Chain> getChains();

	/** How long a rate-limited model is passed over, in seconds. */
	@Name("rate-limit-wait-seconds")
	@IntDefault(180)
	int getRateLimitWaitSeconds();

	/**
	 * The fallbacks of one model, in the order they are tried.
	 */
	interface Chain extends ConfigurationItem {

		/** The primary model. */
		@Name("model")
		String getModel();

		/** The fallbacks. */
		@Name("fallbacks")
		@EntryTag("fallback")
		List<Target> getFallbacks();
	}

	/**
	 * A model, and optionally the provider to reach it through.
	 */
	interface Target extends ConfigurationItem {

		/** The model. */
		@Name("model")
		String getModel();

		/** The provider, or blank for the only one exposing the model. */
		@Name("provider")
		@Nullable
		String getProvider();
	}
}
