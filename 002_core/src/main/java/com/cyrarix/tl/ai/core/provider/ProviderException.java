package com.cyrarix.tl.ai.core.provider;

import java.time.Duration;

/**
 * A failed model request.
 */
public class ProviderException extends Exception {

	/**
	 * The kind of failure, deciding whether a request is retried, falls over or fails.
	 */
	public enum Kind {
		/** Not classified. */
		UNKNOWN,
		/** The request was rejected as malformed or unknown. */
		INVALID_REQUEST,
		/** The key was missing or refused. */
		AUTHENTICATION,
		/** Too many requests. */
		RATE_LIMITED,
		/** The service is overloaded or down. */
		OVERLOADED,
		/** The prompt does not fit the model's context window. */
		CONTEXT_WINDOW_EXCEEDED
	}

	private final Kind _kind;

	private final int _statusCode;

	private final Duration _retryAfter;

	private final String _requestId;

	/**
	 * Creates a {@link ProviderException}.
	 *
	 * @param statusCode
	 *        The HTTP status, {@code 0} if there was no HTTP answer, {@code -1} if a failover
	 *        chain is exhausted.
	 */
	public ProviderException(Kind kind, int statusCode, String message) {
		this(kind, statusCode, message, null, null, null);
	}

	/**
	 * Creates a {@link ProviderException} with a cause.
	 */
	public ProviderException(Kind kind, int statusCode, String message, Throwable cause) {
		this(kind, statusCode, message, null, null, cause);
	}

	/**
	 * Creates a {@link ProviderException} with the server's retry hint.
	 */
	public ProviderException(Kind kind, int statusCode, String message, Duration retryAfter, String requestId) {
		this(kind, statusCode, message, retryAfter, requestId, null);
	}

	/**
	 * Creates a {@link ProviderException} with all details.
	 */
	public ProviderException(Kind kind, int statusCode, String message, Duration retryAfter, String requestId,
			Throwable cause) {
		super(message, cause);
		_kind = kind;
		_statusCode = statusCode;
		_retryAfter = retryAfter;
		_requestId = requestId;
	}

	/** The kind of failure. */
	public Kind kind() {
		return _kind;
	}

	/** The HTTP status. */
	public int statusCode() {
		return _statusCode;
	}

	/** The wait the server asked for, or {@code null}. */
	public Duration retryAfter() {
		return _retryAfter;
	}

	/** The server's id of the request, or {@code null}. */
	public String requestId() {
		return _requestId;
	}
}
