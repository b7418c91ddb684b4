package com.cyrarix.tl.ai.core.tools.web;

/**
 * A browser action that the browsing policy refused; the message is the refusal.
 */
public class BrowserPolicyException extends RuntimeException {

	/** Creates the exception with the given message for the model. */
	public BrowserPolicyException(String message) {
		super(message);
	}

}
