package com.cyrarix.tl.ai.core.tools.context;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The sources of the application under development, into which the application context is saved.
 */
public final class DevelopmentWorkspace {

	/** The web application folder that tests set, or <code>null</code> for the project's own. */
	private static volatile Path _webappForTests;

	private DevelopmentWorkspace() {
	}

	/**
	 * Points the workspace at the web application folder of a test project, so that a save writes
	 * there and not into the real sources; <code>null</code> points it back.
	 */
	public static void setWebappForTests(Path webapp) {
		_webappForTests = webapp;
	}

	/**
	 * The web application folder of the sources, {@code src/main/webapp} of the project in the
	 * working directory, or <code>null</code> when there are no sources to write into.
	 */
	public static Path webapp() {
		Path forTests = _webappForTests;
		if (forTests != null) {
			return forTests;
		}
		Path own = Path.of("src", "main", "webapp").toAbsolutePath();
		return Files.isDirectory(own) ? own : null;
	}
}
