package com.cyrarix.tl.ai.core.provider;

/**
 * Helpers for {@code data:} URIs.
 */
public final class DataUris {

	private DataUris() {
		// Utility class.
	}

	/**
	 * The payload after the comma of a {@code data:} URI, e.g. {@code AAA} for
	 * {@code data:image/png;base64,AAA}.
	 */
	public static String base64Payload(String dataUri) {
		return dataUri.substring(dataUri.indexOf(',') + 1);
	}
}
