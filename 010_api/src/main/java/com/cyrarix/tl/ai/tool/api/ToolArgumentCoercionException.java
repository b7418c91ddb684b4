package com.cyrarix.tl.ai.tool.api;

/**
 * An argument of a {@link Tool} call that cannot be converted to the type the tool expects.
 */
public class ToolArgumentCoercionException extends RuntimeException {

	/**
	 * Creates a {@link ToolArgumentCoercionException}.
	 */
	public ToolArgumentCoercionException(String message) {
		super(message);
	}

	/**
	 * Creates a {@link ToolArgumentCoercionException} with its cause.
	 */
	public ToolArgumentCoercionException(String message, Throwable cause) {
		super(message, cause);
	}
}
