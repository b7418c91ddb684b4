package com.cyrarix.tl.ai.tool.api;

/**
 * Signals that a run or a tool call is to stop.
 */
public class CancellationToken {

	/** A token that is never cancelled. */
	public static final CancellationToken UNCANCELLABLE = new CancellationToken() {
		@Override
		public void cancel() {
			// Never cancelled.
		}
	};

	private volatile boolean _cancelled;

	/**
	 * Whether {@link #cancel()} was called.
	 */
	public boolean isCancelled() {
		return _cancelled;
	}

	/**
	 * Cancels the work this token belongs to.
	 */
	public void cancel() {
		_cancelled = true;
	}

	/**
	 * Waits the given time, looking for a cancellation every {@code pollMs} milliseconds.
	 *
	 * @return Whether the token was cancelled before the time was over.
	 */
	public boolean sleepCancellably(long waitMs, long pollMs) {
		long end = System.currentTimeMillis() + waitMs;
		while (!isCancelled()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			try {
				Thread.sleep(Math.max(1, Math.min(left, pollMs)));
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return isCancelled();
			}
		}
		return true;
	}
}
