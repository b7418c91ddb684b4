/*
 * Stand-in for the host framework's factory of binary data over bytes and files.
 */
package com.cyrarix.basic.io.binary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates {@link BinaryData}.
 */
public final class BinaryDataFactory {

	private BinaryDataFactory() {
	}

	/** Binary data over a copy of the given bytes. */
	public static BinaryData createBinaryData(byte[] bytes, String contentType, String name) {
		byte[] copy = bytes.clone();
		return new BinaryData() {
			@Override
			public InputStream getStream() {
				return new ByteArrayInputStream(copy);
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getContentType() {
				return contentType;
			}
		};
	}

	/** Binary data over the file, under the given name. */
	public static BinaryData createBinaryDataWithName(File file, String name) {
		return new BinaryData() {
			@Override
			public InputStream getStream() throws IOException {
				return new FileInputStream(file);
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getContentType() {
				return name.endsWith(".xml") ? "text/xml" : "application/octet-stream";
			}
		};
	}
}
