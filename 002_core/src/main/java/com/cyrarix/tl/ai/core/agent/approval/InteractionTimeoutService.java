package com.cyrarix.tl.ai.core.agent.approval;

import java.time.Duration;

/**
 * How long a run waits for the user to answer an interaction.
 */
public final class InteractionTimeoutService {

	/** The time a run waits for an approval. */
	private static final Duration APPROVAL_TIMEOUT = Duration.ofMinutes(10);

	private InteractionTimeoutService() {
		// Utility class.
	}

	/**
	 * How long an approval request waits for the user.
	 */
	public static Duration approvalTimeout() {
		return APPROVAL_TIMEOUT;
	}

}
