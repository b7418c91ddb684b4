/*
 * Stand-in for the host framework's resource key: a key into the message bundles, or a literal text
 * with its translations, with arguments filled in.
 */
package com.cyrarix.basic.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An internationalised text: either a key resolved by {@link com.cyrarix.util.Resources}, or literal
 * texts per locale.
 */
public class ResKey {

	private final String _key;

	private final Map<Locale, String> _texts;

	private final Object[] _args;

	private ResKey(String key, Map<Locale, String> texts, Object[] args) {
		_key = key;
		_texts = texts;
		_args = args;
	}

	/** The key of the given name in the message bundles. */
	public static ResKey forKey(String key) {
		return new ResKey(key, null, new Object[0]);
	}

	/** A literal text that is the same in every language. */
	public static ResKey text(String text) {
		return new ResKey(null, Map.of(Locale.ROOT, text == null ? "" : text), new Object[0]);
	}

	/** A builder for literal texts per locale. */
	public static Builder builder() {
		return new Builder();
	}

	static ResKey fill(String key, Object... args) {
		return new ResKey(key, null, args);
	}

	/** The key of the tooltip belonging to this key; of a literal text, a key without any text. */
	public ResKey tooltip() {
		return _key == null ? new ResKey(null, Map.of(), new Object[0]) : forKey(_key + ".tooltip");
	}

	/** The bundle key, or null for a literal text. */
	public String getKey() {
		return _key;
	}

	/** The literal text for the given locale, or null if this is a bundle key. */
	public String getText(Locale locale) {
		if (_texts == null) {
			return null;
		}
		String text = _texts.get(locale);
		if (text == null && locale != null) {
			text = _texts.get(Locale.forLanguageTag(locale.getLanguage()));
		}
		if (text == null) {
			text = _texts.get(Locale.ROOT);
		}
		return text != null ? text : _texts.values().stream().findFirst().orElse(null);
	}

	/** The arguments filled into the text. */
	public Object[] getArguments() {
		return _args;
	}

	@Override
	public String toString() {
		return _key != null ? _key + (_args.length == 0 ? "" : Arrays.toString(_args)) : getText(Locale.ENGLISH);
	}

	/**
	 * Collects literal texts per locale.
	 */
	public static final class Builder {

		private final Map<Locale, String> _texts = new LinkedHashMap<>();

		/** Adds the text for the given locale. */
		public Builder add(Locale locale, String text) {
			_texts.put(locale, text);
			return this;
		}

		/** The literal key of the texts added. */
		public ResKey build() {
			return new ResKey(null, _texts, new Object[0]);
		}
	}
}
