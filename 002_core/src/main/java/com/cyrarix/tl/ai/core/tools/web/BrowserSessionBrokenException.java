package com.cyrarix.tl.ai.core.tools.web;

/**
 * The browser session failed and was discarded; the next action starts a new one.
 */
public class BrowserSessionBrokenException extends RuntimeException {

	/** Creates the exception with the given message and cause. */
	public BrowserSessionBrokenException(String message, Throwable cause) {
		super(message, cause);
	}

}
