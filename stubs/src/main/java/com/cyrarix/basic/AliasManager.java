/*
 * Stand-in for the host framework's replacement of aliases such as %VAR_PATH% in settings.
 */
package com.cyrarix.basic;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code %NAME%} by the system property {@code tl.alias.NAME}; {@code %VAR_PATH%}, the
 * folder of the application's data, defaults to {@code target/var} in the working directory.
 */
public final class AliasManager {

	private static final AliasManager INSTANCE = new AliasManager();

	private static final Pattern ALIAS = Pattern.compile("%([A-Za-z0-9_]+)%");

	private AliasManager() {
	}

	public static AliasManager getInstance() {
		return INSTANCE;
	}

	/** The text with all known aliases replaced; unknown ones stay. */
	public String replace(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = ALIAS.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String value = value(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String value(String alias) {
		String value = System.getProperty("tl.alias." + alias);
		if (value == null && alias.equals("VAR_PATH")) {
			value = new File("target/var").getAbsolutePath();
		}
		return value;
	}
}
