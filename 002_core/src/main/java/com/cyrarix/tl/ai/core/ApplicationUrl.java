package com.cyrarix.tl.ai.core;

/**
 * The address under which the application is served, for links that are made outside a request.
 */
public final class ApplicationUrl {

	/** The system property that names the context path of the application. */
	public static final String CONTEXT_PATH_PROPERTY = "tl.contextPath";

	private ApplicationUrl() {
		// Utility.
	}

	/**
	 * The context path of the application: {@code ""} for the root, else a path that starts with
	 * {@code /} and does not end with it.
	 */
	public static String contextPath() {
		String path = System.getProperty(CONTEXT_PATH_PROPERTY, "").strip();
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.isEmpty() || path.startsWith("/") ? path : "/" + path;
	}
}
