/*
 * Stand-in for the host framework's named character content (a text source).
 */
package com.cyrarix.basic.io.character;

import java.io.IOException;
import java.io.Reader;

/**
 * Text that can be read, e.g. a configuration document.
 */
public interface CharacterContent {

	/** A new reader over the text. */
	Reader getReader() throws IOException;

	/** A name of the content for messages, e.g. a file name. */
	String getName();
}
