package com.cyrarix.tl.ai.core.session;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;

/**
 * The chat log listener of the run that works on the current thread.
 */
public final class ConversationLogListenerBinding {

	private static final ThreadLocalBinding<ConversationLogListener> LISTENER = new ThreadLocalBinding<>();

	private ConversationLogListenerBinding() {
		// Utility class.
	}

	/**
	 * The listener of the current run, {@code null} when none is bound.
	 */
	public static ConversationLogListener getListener() {
		return LISTENER.get();
	}

	/**
	 * Binds the listener to the current thread until the handle is closed.
	 */
	public static ThreadLocalBinding<ConversationLogListener>.Handle bind(ConversationLogListener listener) {
		return LISTENER.bind(listener);
	}

}
