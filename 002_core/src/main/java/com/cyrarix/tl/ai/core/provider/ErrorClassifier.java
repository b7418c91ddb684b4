package com.cyrarix.tl.ai.core.provider;

import java.util.Locale;

/**
 * Classifies a failed model request by its error type, HTTP status and message.
 */
public final class ErrorClassifier {

	private ErrorClassifier() {
		// Utility class.
	}

	/**
	 * The kind of the failure.
	 *
	 * @param errorType
	 *        The error type the provider reported, or {@code null}.
	 * @param status
	 *        The HTTP status, {@code 0} if none.
	 * @param message
	 *        The error message, or {@code null}.
	 */
	public static ProviderException.Kind classify(String errorType, int status, String message) {
		String text = ((errorType == null ? "" : errorType) + " " + (message == null ? "" : message))
			.toLowerCase(Locale.ROOT);
		if (status == 401 || status == 403) {
			return ProviderException.Kind.AUTHENTICATION;
		}
		if (status == 429) {
			return ProviderException.Kind.RATE_LIMITED;
		}
		if (status >= 500) {
			return ProviderException.Kind.OVERLOADED;
		}
		if (containsAny(text, "rate_limit", "rate limit", "throttl", "too many requests")) {
			return ProviderException.Kind.RATE_LIMITED;
		}
		if (containsAny(text, "context length", "context_length", "context window", "too long",
			"maximum context")) {
			return ProviderException.Kind.CONTEXT_WINDOW_EXCEEDED;
		}
		if (status >= 400) {
			return ProviderException.Kind.INVALID_REQUEST;
		}
		// Without a status (an error inside the stream), the type and message tell.
		if (containsAny(text, "authentication", "permission", "access denied", "accessdenied")) {
			return ProviderException.Kind.AUTHENTICATION;
		}
		if (containsAny(text, "overloaded", "unavailable", "internal", "timeout")) {
			return ProviderException.Kind.OVERLOADED;
		}
		if (containsAny(text, "invalid", "validation", "not_found", "not found")) {
			return ProviderException.Kind.INVALID_REQUEST;
		}
		return ProviderException.Kind.UNKNOWN;
	}

	private static boolean containsAny(String text, String... parts) {
		for (String part : parts) {
			if (text.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
