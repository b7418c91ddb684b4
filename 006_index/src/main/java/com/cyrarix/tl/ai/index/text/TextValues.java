package com.cyrarix.tl.ai.index.text;

import com.cyrarix.model.TLClassifier;

import java.util.Collection;

/**
 * Turns the value of an attribute or a text script into the plain text that is chunked.
 */
public final class TextValues {

	private TextValues() {
		// No instances.
	}

	/**
	 * The text of the value, cut after at most {@code maxChars} characters: a text as it is, the
	 * elements of a collection one per line, a classifier by its name, anything else by
	 * {@link String#valueOf(Object)}; {@code null} for no value, which gives no chunk.
	 */
	public static String text(Object value, int maxChars) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		append(result, value, maxChars);
		return result.length() == 0 ? null : result.toString();
	}

	private static void append(StringBuilder result, Object value, int maxChars) {
		if (value == null || result.length() >= maxChars) {
			return;
		}
		if (value instanceof Collection<?> many) {
			for (Object element : many) {
				int before = result.length();
				if (before > 0) {
					result.append('\n');
				}
				append(result, element, maxChars);
				if (before > 0 && result.length() == before + 1) {
					// Nothing was added after the separator.
					result.setLength(before);
				}
			}
			return;
		}
		String text = value instanceof TLClassifier classifier ? classifier.getName() : String.valueOf(value);
		result.append(text, 0, Math.min(text.length(), Math.max(0, maxChars - result.length())));
		if (result.length() > maxChars) {
			result.setLength(maxChars);
		}
	}
}
