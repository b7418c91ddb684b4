/*
 * Stand-in for the host framework's format of a list of strings written as one comma-separated text.
 */
package com.cyrarix.basic.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The format of a {@code List<String>} property written as {@code "a,b,c"}; used with
 * {@link com.cyrarix.basic.config.annotation.Format}.
 */
public final class CommaSeparatedStrings {

	private CommaSeparatedStrings() {
	}

	/** The trimmed, non-empty parts of the text. */
	public static List<String> parse(String text) {
		List<String> result = new ArrayList<>();
		for (String part : text.split(",")) {
			if (!part.isBlank()) {
				result.add(part.strip());
			}
		}
		return result;
	}

	/** The values joined by commas. */
	public static String format(List<?> values) {
		StringBuilder result = new StringBuilder();
		for (Object value : values) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(value);
		}
		return result.toString();
	}
}
