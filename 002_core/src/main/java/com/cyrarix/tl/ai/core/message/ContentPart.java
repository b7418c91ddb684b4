package com.cyrarix.tl.ai.core.message;

/**
 * A part of the content of a message.
 */
public sealed interface ContentPart permits TextContent, ThinkingContent, ToolCall, ImageContent, PdfContent {
	// Marker.
}
