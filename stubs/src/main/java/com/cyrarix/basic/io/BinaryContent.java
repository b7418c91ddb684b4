/*
 * Stand-in for the host framework's binary content (minimal form written with the application
 * configuration, whose layers are binary contents; the binary-data stand-in owns and completes it).
 */
package com.cyrarix.basic.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes that can be read again and again, e.g. a file.
 */
public interface BinaryContent {

	/** A new stream over the bytes. */
	InputStream getStream() throws IOException;

	/** A name of the content for messages, e.g. a file name. */
	String getName();
}
