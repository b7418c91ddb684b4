package com.cyrarix.tl.ai.core.agent.approval;

/**
 * The user's answer to an {@link ApprovalRequest}.
 */
public sealed interface ApprovalResult {

	/** The call may run. */
	record Approved() implements ApprovalResult {
	}

	/** The call and every later call of the same tool in the session may run. */
	record ApprovedForSession() implements ApprovalResult {
	}

	/** The call must not run; the comment goes to the model. */
	record Rejected(String userComment) implements ApprovalResult {

		/**
		 * Creates a {@link Rejected}; a missing comment is empty.
		 */
		public Rejected {
			userComment = userComment == null ? "" : userComment;
		}
	}

	/** Nobody answered in time. */
	record TimedOut() implements ApprovalResult {
	}

}
