/*
 * Stand-in for the host framework's factory of character contents.
 */
package com.cyrarix.basic.io.character;

import java.io.Reader;
import java.io.StringReader;

/**
 * Creates {@link CharacterContent}s.
 */
public final class CharacterContents {

	private CharacterContents() {
	}

	/** The given text as content. */
	public static CharacterContent newContent(String text) {
		return newContent(text, "text");
	}

	/** The given text as content with the given name. */
	public static CharacterContent newContent(String text, String name) {
		return new CharacterContent() {
			@Override
			public Reader getReader() {
				return new StringReader(text);
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}
}
