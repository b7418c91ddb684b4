/*
 * Stand-in for the host framework's source of binary data.
 */
package com.cyrarix.basic.io.binary;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes that can be written to a stream.
 */
public interface BinaryDataSource {

	/** Writes the bytes to the stream. */
	void deliverTo(OutputStream out) throws IOException;
}
