package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.tool.api.CancellationToken;

/**
 * Receives the {@link StreamEvent}s of a model answer.
 */
@FunctionalInterface
public interface StreamHandler {

	/**
	 * Called for each event of the stream.
	 */
	void onEvent(StreamEvent event);

	/**
	 * The token whose cancellation aborts the request in flight.
	 */
	default CancellationToken cancellation() {
		return CancellationToken.UNCANCELLABLE;
	}
}
