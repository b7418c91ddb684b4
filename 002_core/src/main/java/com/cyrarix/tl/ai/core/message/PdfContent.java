package com.cyrarix.tl.ai.core.message;

/**
 * A PDF document.
 *
 * @param data
 *        The document, base64 encoded.
 */
public record PdfContent(String data, String mediaType) implements ContentPart {
	// Record.
}
