/*
 * Stand-in for the host framework's file helpers.
 */
package com.cyrarix.basic.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtilities {

	private FileUtilities() {
	}

	/** Creates the directory with its parents if it does not exist. */
	public static File enforceDirectory(File dir) throws IOException {
		Files.createDirectories(dir.toPath());
		return dir;
	}

	/** Writes the text to the file in the given encoding. */
	public static void writeStringToFile(String text, File file, String encoding) throws IOException {
		Files.writeString(file.toPath(), text, java.nio.charset.Charset.forName(encoding));
	}
}
