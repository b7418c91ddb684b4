package com.cyrarix.tl.ai.tool.api;

import com.cyrarix.model.TLObject;

/**
 * The context of a {@link Tool} call, injected into a tool method's parameter of this type.
 */
public interface ToolExecutionContext {

	/**
	 * Where the tool reports its progress.
	 */
	ProgressReporter progressReporter();

	/**
	 * Tells the tool that the call is to stop.
	 */
	CancellationToken cancellationToken();

	/**
	 * The object of the given identifier, resolved under the read rights of the run's principal.
	 *
	 * @throws IllegalArgumentException
	 *         When the identifier names no object the principal may read.
	 */
	default TLObject resolveObject(String id) {
		throw new IllegalStateException(
			"This context names no principal to resolve the object '" + id + "' for.");
	}
}
