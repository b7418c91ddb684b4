/*
 * Stand-in for the host framework's resource key (minimal form written with the typed
 * configuration; the internationalisation stand-in owns and completes it).
 */
package com.cyrarix.basic.util;

/**
 * A key of a message; here only a literal text.
 */
public class ResKey {

	private final String _text;

	protected ResKey(String text) {
		_text = text;
	}

	/** A key whose message is the given text in every language. */
	public static ResKey text(String text) {
		return new ResKey(text);
	}

	@Override
	public String toString() {
		return _text;
	}
}
