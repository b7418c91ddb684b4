package com.cyrarix.tl.ai.tool.api;

/**
 * The description of a {@link Tool} as a language model sees it.
 *
 * @param name
 *        The tool's name.
 * @param description
 *        What the tool does.
 * @param inputSchemaJson
 *        The JSON Schema of the tool's arguments.
 */
public record ToolSchema(String name, String description, String inputSchemaJson) {
	// Pure data.
}
