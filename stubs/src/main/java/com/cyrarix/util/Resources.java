/*
 * Stand-in for the host framework's message resources: resolves resource keys against the message
 * bundles on the class path (every META-INF/messages.properties and META-INF/messages_<language>.properties,
 * read as UTF-8).
 */
package com.cyrarix.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.basic.util.ResKey;

/**
 * The texts of one language.
 */
public class Resources {

	private static final Map<Locale, Resources> INSTANCES = new ConcurrentHashMap<>();

	private final Locale _locale;

	private final Properties _texts = new Properties();

	private Resources(Locale locale) {
		_locale = locale;
		load("META-INF/messages.properties");
		load("META-INF/messages_" + locale.getLanguage() + ".properties");
	}

	private void load(String resource) {
		try {
			Enumeration<URL> urls = Resources.class.getClassLoader().getResources(resource);
			while (urls.hasMoreElements()) {
				try (Reader in = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
					_texts.load(in);
				}
			}
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read " + resource, ex);
		}
	}

	/** The texts in the language of the current thread. */
	public static Resources getInstance() {
		return getInstance(ThreadContext.getLocale());
	}

	/** The texts in the given language. */
	public static Resources getInstance(Locale locale) {
		return INSTANCES.computeIfAbsent(Locale.forLanguageTag(locale.getLanguage()), Resources::new);
	}

	/**
	 * The text of the key; when there is none, the name that the key ends with: of a model key
	 * (<code>tl.model.</code> and a qualified name) the module, type, attribute or classifier name, else
	 * the part after the last dot.
	 */
	public String getString(ResKey key) {
		String text = getString(key, null);
		if (text != null || key == null || key.getKey() == null) {
			return text;
		}
		String name = key.getKey();
		if (name.startsWith("tl.model.")) {
			name = name.substring("tl.model.".length());
			return name.substring(Math.max(name.lastIndexOf('#'), name.lastIndexOf(':')) + 1);
		}
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The text of the key, or the fallback when there is none. */
	public String getString(ResKey key, String fallback) {
		if (key == null) {
			return fallback;
		}
		String text = key.getKey() == null ? key.getText(_locale) : _texts.getProperty(key.getKey());
		if (text == null) {
			return fallback;
		}
		Object[] args = key.getArguments().clone();
		if (args.length == 0) {
			return text;
		}
		for (int n = 0; n < args.length; n++) {
			if (args[n] instanceof ResKey arg) {
				args[n] = getString(arg);
			}
		}
		return new MessageFormat(text, _locale).format(args);
	}
}
