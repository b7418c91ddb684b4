package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;

/**
 * The inbox of the subagent that runs on the current thread.
 */
public final class SubagentInboxBinding {

	private static final ThreadLocalBinding<SubagentInbox> INBOX = new ThreadLocalBinding<>();

	private SubagentInboxBinding() {
		// Utility class.
	}

	/**
	 * The inbox of the current subagent, {@code null} outside a subagent.
	 */
	public static SubagentInbox getInbox() {
		return INBOX.get();
	}

	/**
	 * Binds the inbox to the current thread until the handle is closed.
	 */
	public static ThreadLocalBinding<SubagentInbox>.Handle bind(SubagentInbox inbox) {
		return INBOX.bind(inbox);
	}

}
