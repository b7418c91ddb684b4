package com.cyrarix.tl.ai.tool.api;

import java.util.List;
import java.util.Map;

/**
 * A tool that a language model may call.
 */
public interface Tool {

	/**
	 * The tool's name.
	 */
	String name();

	/**
	 * What the tool does.
	 */
	String description();

	/**
	 * The tool's description with the JSON Schema of its arguments.
	 */
	ToolSchema schema();

	/**
	 * What a call of the tool does.
	 */
	ToolMode mode();

	/**
	 * What a call with the given arguments does.
	 */
	default ToolMode mode(Map<String, Object> arguments) {
		return mode();
	}

	/**
	 * Why a call with the given arguments is refused, or {@code null} to accept it.
	 */
	default String refusal(Map<String, Object> arguments, ToolExecutionContext context) {
		return null;
	}

	/**
	 * Why the tool is not offered in the given context, or {@code null} when it is.
	 */
	default String unavailableReason(ToolExecutionContext context) {
		return null;
	}

	/**
	 * Whether calls of the tool may run in parallel.
	 */
	default boolean isConcurrencySafe() {
		return false;
	}

	/**
	 * The tool group, see {@link ToolGroups}.
	 */
	default String group() {
		return "";
	}

	/**
	 * The model types the tool works on.
	 */
	default List<String> types() {
		return List.of();
	}

	/**
	 * Calls the tool.
	 */
	ToolResult execute(Map<String, Object> arguments, ToolExecutionContext context);
}
