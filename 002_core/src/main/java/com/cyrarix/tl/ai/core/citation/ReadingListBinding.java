package com.cyrarix.tl.ai.core.citation;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;
import com.cyrarix.tl.ai.tool.api.ReadSource;

/**
 * The {@link ReadingList} of the run on the current thread.
 */
public final class ReadingListBinding {

	private static final ThreadLocalBinding<ReadingList> LIST = new ThreadLocalBinding<>();

	private ReadingListBinding() {
		// Utility class.
	}

	/**
	 * Binds the given list to the current thread until the returned binding is closed.
	 */
	public static Binding bind(ReadingList list) {
		return new Binding(LIST.bind(list));
	}

	/** The list bound to the current thread, or {@code null}. */
	public static ReadingList current() {
		return LIST.get();
	}

	/**
	 * Notes the given source as read on the bound list; nothing happens without one.
	 */
	public static void read(ReadSource source, String... aliases) {
		ReadingList list = LIST.get();
		if (list != null) {
			list.add(source, aliases);
		}
	}

	/**
	 * A binding of a list; closing it restores what was bound before.
	 */
	public static final class Binding implements AutoCloseable {

		private final ThreadLocalBinding<ReadingList>.Handle _handle;

		Binding(ThreadLocalBinding<ReadingList>.Handle handle) {
			_handle = handle;
		}

		@Override
		public void close() {
			_handle.close();
		}
	}
}
