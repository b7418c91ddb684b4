package com.cyrarix.tl.ai.index.query;

/**
 * Thrown when a search is refused because it does not run in the name of a user.
 */
public class SearchRefusedException extends RuntimeException {

	/**
	 * Creates a refused search with the message {@code message}.
	 */
	public SearchRefusedException(String message) {
		// Unchecked, so it passes through search callers to the run that acts without a user.
		super(message);
	}
}
