package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.util.ResKey;

/**
 * The former service of language models, whose configuration held the models and providers at
 * its top level. Its configuration is no longer read; {@link LLMProviderService} replaces it.
 */
public final class LLMService {

	private LLMService() {
		// Only the refusal of its configuration remains.
	}

	/**
	 * Refuses an application configuration that still configures this service, whose models and
	 * providers must be moved to the {@code providers} of {@link LLMProviderService} by hand.
	 */
	public static void refuseOldConfiguration(InstantiationContext context) {
		if (ApplicationConfig.getInstance().getConfig().getServices().containsKey(LLMService.class)) {
			String message = "The configuration of " + LLMService.class.getName()
				+ " is no longer read: move its models and providers to the providers of "
				+ LLMProviderService.class.getName() + ".";
			context.error(message);
			throw new ConfigurationError(ResKey.text(message));
		}
	}
}
