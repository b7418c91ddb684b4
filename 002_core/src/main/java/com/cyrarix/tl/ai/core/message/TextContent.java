package com.cyrarix.tl.ai.core.message;

/**
 * Plain text.
 */
public record TextContent(String text) implements ContentPart {
	// Record.
}
