package com.cyrarix.tl.ai.core.message;

/**
 * A call of a tool requested by the model.
 *
 * @param arguments
 *        The arguments as JSON text, possibly empty.
 */
public record ToolCall(String id, String name, String arguments) implements ContentPart {
	// Record.
}
