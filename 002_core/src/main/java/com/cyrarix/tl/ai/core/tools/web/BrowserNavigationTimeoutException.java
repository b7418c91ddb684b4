package com.cyrarix.tl.ai.core.tools.web;

/**
 * A page that did not finish loading in time.
 */
public class BrowserNavigationTimeoutException extends RuntimeException {

	/** Creates the exception with the given message for the model. */
	public BrowserNavigationTimeoutException(String message) {
		super(message);
	}

}
