package com.cyrarix.tl.ai.core.agent;

/**
 * Whether a tool call may run.
 */
public sealed interface PermissionDecision {

	/** The call may run. */
	record Allowed() implements PermissionDecision {
	}

	/** The call must not run. */
	record Denied(String reason) implements PermissionDecision {
	}

	/** The call runs only after the user approved it. */
	record NeedsApproval(String displayReason) implements PermissionDecision {
	}

}
