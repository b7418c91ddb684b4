package com.cyrarix.tl.ai.core.tools.context;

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
}
