package com.cyrarix.tl.ai.core.message;

/**
 * An image, given by a URL, which may be a {@code data:} URI.
 */
public record ImageContent(String url, String mediaType) implements ContentPart {
	// Record.
}
