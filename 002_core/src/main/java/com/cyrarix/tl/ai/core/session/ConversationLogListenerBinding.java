package com.cyrarix.tl.ai.core.session;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;

/**
 * The {@link ConversationLogListener} of the run on the current thread.
 */
public final class ConversationLogListenerBinding {

	private static final ThreadLocalBinding<ConversationLogListener> LISTENER = new ThreadLocalBinding<>();

	private ConversationLogListenerBinding() {
		// Utility class.
	}

	/**
	 * Binds the given listener to the current thread until the returned binding is closed.
	 */
	public static Binding bind(ConversationLogListener listener) {
		return new Binding(LISTENER.bind(listener));
	}

	/** The listener bound to the current thread, or {@code null}. */
	public static ConversationLogListener getListener() {
		return LISTENER.get();
	}

	/**
	 * A binding of a listener; closing it restores what was bound before.
	 */
	public static final class Binding implements AutoCloseable {

		private final ThreadLocalBinding<ConversationLogListener>.Handle _handle;

		Binding(ThreadLocalBinding<ConversationLogListener>.Handle handle) {
			_handle = handle;
		}

		@Override
		public void close() {
			_handle.close();
		}
	}
}
