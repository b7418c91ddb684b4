package com.cyrarix.tl.ai.core.agent;

/**
 * A turn's transaction could not be committed; the message is shown to the model as it is.
 */
public class TransactionException extends RuntimeException {

	/**
	 * Creates a {@link TransactionException}.
	 */
	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}

}
