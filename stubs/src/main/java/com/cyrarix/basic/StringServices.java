/*
 * Stand-in for the host framework's string helpers.
 */
package com.cyrarix.basic;

/**
 * String helpers.
 */
public final class StringServices {

	private StringServices() {
	}

	/** Whether the text is null or empty. */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/** The text, or the empty string for null. */
	public static String nonNull(String text) {
		return text == null ? "" : text;
	}
}
