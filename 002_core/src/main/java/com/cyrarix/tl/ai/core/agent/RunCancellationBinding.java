package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;
import com.cyrarix.tl.ai.tool.api.CancellationToken;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cancellation token of the run that works on the current thread, so that blocking calls deep
 * inside a tool can be interrupted when the run is cancelled.
 */
public final class RunCancellationBinding {

	private static final ThreadLocalBinding<CancellationToken> TOKEN = new ThreadLocalBinding<>();

	/** How often a blocked call looks for a cancellation. */
	private static final long POLL_MS = 200;

	private static final ScheduledExecutorService WATCHER = Executors.newSingleThreadScheduledExecutor(run -> {
		Thread thread = new Thread(run, "Run cancellation watcher");
		thread.setDaemon(true);
		return thread;
	});

	private RunCancellationBinding() {
		// Utility class.
	}

	/**
	 * Binds the token to the current thread until the binding is closed.
	 */
	public static Binding bind(CancellationToken token) {
		return new Binding(TOKEN.bind(token));
	}

	/**
	 * A blocking call that may throw.
	 */
	public interface Blocking<T, E extends Exception> {

		/** Makes the call. */
		T call() throws E, InterruptedException;

	}

	/**
	 * Runs a blocking call; the current thread is interrupted when the run is cancelled meanwhile.
	 *
	 * @throws CancellationException
	 *         if the call was interrupted because the run was cancelled
	 */
	public static <T, E extends Exception> T whileBlocked(Blocking<T, E> call) throws E, InterruptedException {
		CancellationToken token = TOKEN.get();
		if (token == null) {
			return call.call();
		}
		Thread caller = Thread.currentThread();
		Object lock = new Object();
		boolean[] done = { false };
		ScheduledFuture<?> watch = WATCHER.scheduleWithFixedDelay(() -> {
			synchronized (lock) {
				if (!done[0] && token.isCancelled()) {
					caller.interrupt();
				}
			}
		}, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
		try {
			return call.call();
		} catch (InterruptedException ex) {
			if (token.isCancelled()) {
				throw new CancellationException("The run was cancelled.");
			}
			throw ex;
		} finally {
			synchronized (lock) {
				done[0] = true;
			}
			watch.cancel(false);
		}
	}

	/**
	 * Cancels the token as soon as the condition holds, looking for it as often as a blocked call looks for
	 * a cancellation, until the returned watch is closed.
	 */
	public static Watch cancelWhen(BooleanSupplier condition, CancellationToken token) {
		ScheduledFuture<?> watch = WATCHER.scheduleWithFixedDelay(() -> {
			if (condition.getAsBoolean()) {
				token.cancel();
			}
		}, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
		return () -> watch.cancel(false);
	}

	/**
	 * Ends a {@link RunCancellationBinding#cancelWhen(BooleanSupplier, CancellationToken)}.
	 */
	public interface Watch extends AutoCloseable {

		@Override
		void close();

	}

	/**
	 * Undoes a {@link RunCancellationBinding#bind(CancellationToken)}.
	 */
	public static final class Binding implements AutoCloseable {

		private final ThreadLocalBinding<CancellationToken>.Handle _handle;

		Binding(ThreadLocalBinding<CancellationToken>.Handle handle) {
			_handle = handle;
		}

		@Override
		public void close() {
			_handle.close();
		}
	}

}
