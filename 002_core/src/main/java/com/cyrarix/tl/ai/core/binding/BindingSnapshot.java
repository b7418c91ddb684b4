package com.cyrarix.tl.ai.core.binding;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable snapshot of every per-request binding as it stood at capture time.
 *
 * <p>
 * {@link #capture()} records the current value of every registered {@link ThreadLocalBinding};
 * {@link #establish()} re-binds all of them on another thread and returns a handle that restores
 * whatever that thread had.
 * </p>
 */
public final class BindingSnapshot {

	private final List<ThreadLocalBinding.Capture<?>> _captures;

	private BindingSnapshot(List<ThreadLocalBinding.Capture<?>> captures) {
		_captures = captures;
	}

	/**
	 * Snapshots the calling thread's current bindings.
	 */
	public static BindingSnapshot capture() {
		List<ThreadLocalBinding.Capture<?>> captures = new ArrayList<>();
		for (ThreadLocalBinding<?> binding : BindingRegistry.all()) {
			// Unbound values are captured as null, so establishing the snapshot elsewhere removes
			// that binding rather than leaving the carrier thread's own value in place.
			captures.add(binding.captureCurrent());
		}
		return new BindingSnapshot(captures);
	}

	/**
	 * Establishes every captured binding on the <em>current</em> thread.
	 */
	public Established establish() {
		// If one establish call throws, the handles already made are not closed here, so those
		// bindings stay set on the current thread.
		List<ThreadLocalBinding<?>.Handle> handles = new ArrayList<>(_captures.size());
		for (ThreadLocalBinding.Capture<?> capture : _captures) {
			handles.add(capture.establish());
		}
		return new Established(handles);
	}

	/**
	 * Handle restoring a set of bindings established by {@link BindingSnapshot#establish()}.
	 *
	 * <p>
	 * {@link #close()} restores the captured-over value of <em>every</em> binding together, in one
	 * call. A per-binding handle could be closed alone and would restore only <em>that</em>
	 * binding's previous value — silently leaving every other binding on the carrier thread equal
	 * to the submitter's snapshot rather than the value that thread had beforehand. Closing them in
	 * reverse order makes each binding first return to its previous value and the chain unwinds
	 * exactly as if the bindings had been entered in a call stack.
	 * </p>
	 */
	public static final class Established implements AutoCloseable {

		private final List<ThreadLocalBinding<?>.Handle> _handles;

		Established(List<ThreadLocalBinding<?>.Handle> handles) {
			_handles = handles;
		}

		@Override
		public void close() {
			// Reverse order matters when one binding appears twice: the later handle holds the
			// value the earlier one set, so unwinding forward would leave the snapshot's value
			// behind.
			for (int i = _handles.size() - 1; i >= 0; i--) {
				_handles.get(i).close();
			}
		}
	}
}
