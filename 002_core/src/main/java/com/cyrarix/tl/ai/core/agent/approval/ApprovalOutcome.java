package com.cyrarix.tl.ai.core.agent.approval;

/**
 * How an approval request ended.
 */
public enum ApprovalOutcome {

	/** The user approved this call. */
	APPROVED,

	/** The user approved this and every later call of the tool in the session. */
	APPROVED_FOR_SESSION,

	/** The user rejected the call. */
	REJECTED,

	/** Nobody answered in time. */
	TIMED_OUT;

}
