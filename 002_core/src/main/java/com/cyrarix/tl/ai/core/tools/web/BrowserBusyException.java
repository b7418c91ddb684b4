package com.cyrarix.tl.ai.core.tools.web;

/**
 * No browser session became free in time.
 */
public class BrowserBusyException extends RuntimeException {

	/** Creates the exception with the given message for the model. */
	public BrowserBusyException(String message) {
		super(message);
	}

}
