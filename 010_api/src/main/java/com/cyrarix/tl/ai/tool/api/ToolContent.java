package com.cyrarix.tl.ai.tool.api;

/**
 * One part of the answer of a {@link Tool}.
 */
public sealed interface ToolContent {

	/**
	 * A text part.
	 */
	record Text(String text) implements ToolContent {
		// Pure data.
	}

	/**
	 * An image, base64 encoded.
	 */
	record Image(String data, String mediaType) implements ToolContent {
		// Pure data.
	}

	/**
	 * A document such as a PDF, base64 encoded.
	 */
	record Document(String data, String mediaType) implements ToolContent {
		// Pure data.
	}
}
