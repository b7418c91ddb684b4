package com.cyrarix.tl.ai.core.tools.web;

/**
 * An element ref that exists but cannot be clicked or typed into.
 */
public class BrowserRefNotActionableException extends RuntimeException {

	/** Creates the exception with the given message for the model. */
	public BrowserRefNotActionableException(String message) {
		super(message);
	}

}
