package com.cyrarix.tl.ai.core.binding;

/**
 * A {@link ThreadLocal}-backed ambient context value together with the ability to carry it across
 * an asynchronous boundary.
 *
 * <p>
 * {@link #bind} returns a closable {@link Handle} that reinstates whatever the thread held before,
 * which restores correctly on the synchronous stack. But a {@code ThreadLocal} is invisible to any
 * thread that does not already carry its value, which is exactly the situation created by handing
 * work to a pool: the worker runs on a thread that shares nothing with the request thread.
 * </p>
 *
 * <p>
 * Capturing the value at submission time and re-binding it on the worker for the duration of one
 * task closes that gap: re-bind on entry, restore in {@code finally}, and pool reuse can never leak
 * one task's bindings into the next.
 * </p>
 *
 * <p>
 * Every instance registers itself in {@link BindingRegistry}; that registry is the single list of
 * contexts that {@link BindingSnapshot} carries, so calling code names no state.
 * </p>
 *
 * @param <T>
 *        the type of the bound value; {@code null} means "unbound"
 */
public final class ThreadLocalBinding<T> {

	private final ThreadLocal<T> _threadLocal = new ThreadLocal<>();

	/**
	 * Creates a binding and registers it so that {@link BindingSnapshot} carries it.
	 *
	 * <p>
	 * Instances are intended to be constructed exactly once per binding, in a static holder class;
	 * {@link BindingRegistry} relies on that, but a duplicate would only be carried twice by a
	 * snapshot, not misbehave.
	 * </p>
	 */
	public ThreadLocalBinding() {
		// Registration leaks "this" from the constructor; harmless only because no field depends
		// on later initialisation and the registry just stores the reference.
		BindingRegistry.register(this);
	}

	/**
	 * The value bound to the calling thread, or {@code null} if unbound.
	 */
	public T get() {
		return _threadLocal.get();
	}

	/**
	 * Binds the given value (apply-or-remove) and returns a handle that restores the value the
	 * thread held before.
	 */
	public Handle bind(T value) {
		// Read before applying, so the handle restores exactly what the thread held, including
		// null, which restores as removal.
		T previous = _threadLocal.get();
		apply(value);
		return new Handle(previous);
	}

	private void apply(T value) {
		// Null is never stored: removing keeps get() returning null for unbound and lets the
		// thread-local entry be released on pooled threads.
		if (value == null) {
			_threadLocal.remove();
		} else {
			_threadLocal.set(value);
		}
	}

	/**
	 * Snapshot of this binding's value at the moment of capture.
	 */
	Capture<T> captureCurrent() {
		return new Capture<>(this, _threadLocal.get());
	}

	/**
	 * Immutable snapshot of one binding, ready to be re-established on another thread.
	 */
	static final class Capture<T> {

		private final ThreadLocalBinding<T> _binding;

		private final T _value;

		Capture(ThreadLocalBinding<T> binding, T value) {
			_binding = binding;
			_value = value;
		}

		/**
		 * Re-binds the captured value on the current thread and returns the handle restoring it.
		 */
		ThreadLocalBinding<T>.Handle establish() {
			return _binding.bind(_value);
		}
	}

	/**
	 * Handle restoring the thread's previous binding (or removing it) on {@link #close()}.
	 */
	public final class Handle implements AutoCloseable {

		private final T _previous;

		/**
		 * Not volatile: a handle is meant to be closed on the thread that bound it, and a second
		 * close is a no-op instead of reapplying a stale previous value.
		 */
		private boolean _closed;

		Handle(T previous) {
			_previous = previous;
		}

		@Override
		public void close() {
			if (_closed) {
				return;
			}
			_closed = true;
			// Restores regardless of what is bound now, so closing handles out of nesting order
			// can reinstate an outer value over an inner one.
			apply(_previous);
		}
	}
}
