package com.cyrarix.tl.ai.core.provider;

/**
 * Whether the model may, must or must not call tools.
 */
public enum ToolChoice {
	/** The model decides. */
	AUTO,
	/** No tool calls. */
	NONE,
	/** At least one tool call. */
	REQUIRED
}
