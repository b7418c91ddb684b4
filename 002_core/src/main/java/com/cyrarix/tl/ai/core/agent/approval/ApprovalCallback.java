package com.cyrarix.tl.ai.core.agent.approval;

/**
 * Asks the user whether a tool call may run.
 */
@FunctionalInterface
public interface ApprovalCallback {

	/** Approves every request at once, for runs without a user to ask. */
	ApprovalCallback AUTO_APPROVE = request -> new ApprovalResult.Approved();

	/**
	 * Asks for approval; blocks until the user answers or the request's timeout passes.
	 */
	ApprovalResult requestApproval(ApprovalRequest request);

}
