package com.cyrarix.tl.ai.index.embed;

/**
 * The vectors of texts cannot be computed: the model failed, the endpoint is unreachable, or its
 * answer does not fit the request.
 */
public class EmbeddingException extends Exception {

	/**
	 * Creates an {@link EmbeddingException} with a message.
	 */
	public EmbeddingException(String message) {
		super(message);
	}

	/**
	 * Creates an {@link EmbeddingException} with a message and its cause.
	 */
	public EmbeddingException(String message, Throwable cause) {
		super(message, cause);
	}

}
