/*
 * Stand-in for the host framework's binary data: named bytes with a content type.
 */
package com.cyrarix.basic.io.binary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.cyrarix.basic.io.BinaryContent;

/**
 * Named bytes with a content type that can be read again and again.
 */
public abstract class BinaryData implements BinaryDataSource, BinaryContent {

	/** The content type. */
	public abstract String getContentType();

	@Override
	public void deliverTo(OutputStream out) throws IOException {
		try (InputStream in = getStream()) {
			in.transferTo(out);
		}
	}

	@Override
	public String toString() {
		return getName() + " (" + getContentType() + ")";
	}
}
