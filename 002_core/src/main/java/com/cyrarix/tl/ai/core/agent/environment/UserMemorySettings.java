package com.cyrarix.tl.ai.core.agent.environment;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.BooleanDefault;
import com.cyrarix.basic.config.annotation.defaults.FormattedDefault;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;

import java.util.List;

/**
 * Whether agents may keep notes about their user, and the words by which a user asks for it and
 * agrees to it.
 */
public final class UserMemorySettings {

	private UserMemorySettings() {
		// Utility class.
	}

	/**
	 * Configuration of the user memory, part of the {@link AgentPolicyService}.
	 */
	public interface Config extends ConfigurationItem {

		/**
		 * Whether agents may keep notes about their user.
		 */
		@Name("enabled")
		@BooleanDefault(true)
		boolean getEnabled();

		/**
		 * The longest note.
		 */
		@Name("max-length")
		@IntDefault(300)
		int getMaxLength();

		/**
		 * The words with which a user asks the agent to remember something.
		 */
		@Name("request-words")
		@Format(CommaSeparatedStrings.class)
		@FormattedDefault("remember, keep in mind, note that, merk dir, merke dir, vergiss nicht")
		List<String> getRequestWords();

		/**
		 * The words with which a user agrees.
		 */
		@Name("affirmative-words")
		@Format(CommaSeparatedStrings.class)
		@FormattedDefault("yes, ok, okay, sure, please do, ja, gern, gerne, bitte")
		List<String> getAffirmativeWords();

		/**
		 * The words with which a user refuses; they win over the affirmative ones.
		 */
		@Name("negative-words")
		@Format(CommaSeparatedStrings.class)
		@FormattedDefault("no, don't, nein, lieber nicht")
		List<String> getNegativeWords();

	}

	/**
	 * Whether agents may keep notes about their user.
	 */
	public static boolean enabled() {
		return config().getEnabled();
	}

	/**
	 * The longest note.
	 */
	public static int maxLength() {
		return config().getMaxLength();
	}

	/**
	 * The words with which a user asks the agent to remember something.
	 */
	public static List<String> requestWords() {
		return config().getRequestWords();
	}

	/**
	 * The words with which a user agrees.
	 */
	public static List<String> affirmativeWords() {
		return config().getAffirmativeWords();
	}

	/**
	 * The words with which a user refuses.
	 */
	public static List<String> negativeWords() {
		return config().getNegativeWords();
	}

	private static Config config() {
		AgentPolicyService policy = AgentPolicyService.getInstance();
		Config configured = policy == null ? null : policy.getUserMemory();
		return configured != null ? configured : TypedConfiguration.newConfigItem(Config.class);
	}

}
