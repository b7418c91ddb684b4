/*
 * Stand-in for the host framework's display context: the request that the current thread serves.
 */
package com.cyrarix.layout.basic;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The context of a request being served; none outside requests.
 */
public final class DefaultDisplayContext {

	private static final ThreadLocal<DefaultDisplayContext> CURRENT = new ThreadLocal<>();

	private final HttpServletRequest _request;

	private DefaultDisplayContext(HttpServletRequest request) {
		_request = request;
	}

	/** Binds the request to the current thread (null unbinds) while it is served. */
	public static void setRequest(HttpServletRequest request) {
		CURRENT.set(request == null ? null : new DefaultDisplayContext(request));
	}

	/** Whether the current thread serves a request. */
	public static boolean hasDisplayContext() {
		return CURRENT.get() != null;
	}

	/** The context of the current thread's request. */
	public static DefaultDisplayContext getDisplayContext() {
		DefaultDisplayContext result = CURRENT.get();
		if (result == null) {
			throw new IllegalStateException("No request is being served.");
		}
		return result;
	}

	/** The request. */
	public HttpServletRequest asRequest() {
		return _request;
	}
}
