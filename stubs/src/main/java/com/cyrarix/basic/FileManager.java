/*
 * Stand-in for the host framework's access to the files of the web application.
 */
package com.cyrarix.basic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Finds a web application path such as {@code /WEB-INF/autoconf/x.config.xml} in the web
 * application folder (system property {@code tl.webapp}, by default {@code target/webapp}), else as
 * the class path resource {@code META-INF/resources/WEB-INF/autoconf/x.config.xml} that a module
 * ships.
 */
public final class FileManager {

	private static final FileManager INSTANCE = new FileManager();

	private FileManager() {
	}

	public static FileManager getInstance() {
		return INSTANCE;
	}

	/** The web application folder. */
	public static File webappFolder() {
		return new File(System.getProperty("tl.webapp", "target/webapp"));
	}

	/** The content of the web application path. */
	public InputStream getStream(String path) throws IOException {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		File file = new File(webappFolder(), relative);
		if (file.isFile()) {
			return Files.newInputStream(file.toPath());
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream result = (loader != null ? loader : FileManager.class.getClassLoader())
			.getResourceAsStream("META-INF/resources/" + relative);
		if (result == null) {
			throw new FileNotFoundException("Not in the web application: " + path);
		}
		return result;
	}
}
