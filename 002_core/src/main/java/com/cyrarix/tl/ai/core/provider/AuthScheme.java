package com.cyrarix.tl.ai.core.provider;

/**
 * How an API key is sent.
 */
public enum AuthScheme {
	/** {@code Authorization: Bearer <key>}. */
	BEARER,
	/** {@code api-key: <key>}. */
	API_KEY
}
