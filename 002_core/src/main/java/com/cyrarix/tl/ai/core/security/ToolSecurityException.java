package com.cyrarix.tl.ai.core.security;

import com.cyrarix.tool.boundsec.BoundCommandGroup;

/**
 * Refusal of an operation on a model object that the acting user has no right to.
 *
 * <p>
 * The message is shown to the model as the result of the tool call.
 * </p>
 */
public class ToolSecurityException extends RuntimeException {

	/**
	 * Creates a {@link ToolSecurityException}.
	 *
	 * @param operation
	 *        The refused command group.
	 * @param typeName
	 *        The name of the object's type, <code>null</code> when unknown.
	 */
	public ToolSecurityException(BoundCommandGroup operation, String typeName) {
		super("Permission denied: you may not " + operation.getID() + " "
			+ (typeName == null ? "this object" : "objects of type '" + typeName + "'")
			+ ". Do not retry.");
	}

}
