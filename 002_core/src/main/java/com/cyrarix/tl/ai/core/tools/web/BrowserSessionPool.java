/*
 * Keeps at most a fixed number of browser sessions alive, one per owner key, and lends each caller
 * of run the shared session for its key. acquire finds or creates an entry after reserving a slot,
 * run applies the operation, and release drops the use count, removing the entry if it was
 * invalidated or the pool closed. A slot stays counted until the asynchronous teardown of its
 * session finishes, and waiters wake through finishTeardown. A background task evicts idle
 * entries, and close waits for in-use entries before destroying them.
 */
package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.agent.RunCancellationBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Pools live browser sessions keyed by an owner key, so a session survives across calls for the
 * same key and is torn down only when it is invalidated, goes idle, is evicted under cap pressure,
 * or the pool is closed.
 *
 * <p>
 * <strong>Synchronization.</strong> One {@link ReentrantLock} guards the pool-wide state (the
 * per-key entry map and the slot and teardown counters). A {@link Condition} on the same lock
 * signals when a slot becomes available again, so a new caller at {@code maxSessions} waits up to
 * the acquire timeout instead of failing outright. Session creation runs with the lock released,
 * and pooled sessions are destroyed asynchronously.
 * </p>
 */
final class BrowserSessionPool<S> implements AutoCloseable {

	/**
	 * Maximum time {@link #close()} waits for in-flight operations to finish and release before it
	 * destroys their sessions regardless.
	 */
	private static final long DRAIN_TIMEOUT_MILLIS = 5_000;

	/** Creates a driver session for an owner key. */
	interface Factory<S> {
		/**
		 * May block, for example while a browser starts; acquire calls it with the lock released,
		 * and if it throws, the reserved slot is given back.
		 */
		S create(Object key);
	}

	/** Tears a driver session down. */
	interface Destroyer<S> {
		/**
		 * Runs on a teardown thread via destroyAsync, or on the closing thread in close; a
		 * RuntimeException it throws is logged, not propagated.
		 */
		void destroy(S session);
	}

	/**
	 * Compared against _activeCount, not the map size, so sessions still being created or torn
	 * down count toward the cap.
	 */
	private final int _maxSessions;

	private final long _idleTimeoutNanos;

	/**
	 * Zero makes a caller at the cap fail on the first pass of the wait loop, because an evicted
	 * session's slot is only freed once its teardown finishes.
	 */
	private final long _acquireTimeoutNanos;

	/**
	 * Supplies access times and acquire deadlines; awaitInUseDrain uses System.nanoTime instead.
	 */
	private final LongSupplier _clock;

	private final Factory<S> _factory;

	private final Destroyer<S> _destroyer;

	/** Live entry for one owner key; guarded by the pool lock. */
	private static final class Entry<S> {

		/**
		 * Kept so that removal can delete this entry's own mapping from _entries.
		 */
		final Object _key;

		final S _session;

		/** Number of callers currently using this entry; it must not be evicted while positive. */
		int _inUse;

		/** Last access time from the pool clock, in nanos. */
		long _lastAccessNanos;

		/** Set once the entry left the pool. */
		boolean _removed;

		/** Set by {@code invalidate(Object)} for an entry still in use. */
		boolean _broken;

		Entry(Object key, S session, long nowNanos) {
			_key = key;
			_session = session;
			_lastAccessNanos = nowNanos;
		}
	}

	private final ReentrantLock _lock = new ReentrantLock();

	/**
	 * Signalled whenever _activeCount drops, a pooled entry becomes unused, or the pool closes;
	 * reserveSlot waits on it.
	 */
	private final Condition _slotFreed = _lock.newCondition();

	/**
	 * Signalled by release when it removes an entry, which wakes awaitInUseDrain during close.
	 */
	private final Condition _sessionsDrained = _lock.newCondition();

	/**
	 * Holds at most one entry per key; every removal path marks the entry removed and deletes its
	 * mapping together.
	 */
	private final Map<Object, Entry<S>> _entries = new HashMap<>();

	/**
	 * Incremented in reserveSlot and decremented only when a teardown finishes or is rejected, or
	 * when session creation fails.
	 */
	private int _activeCount;

	/**
	 * Counts destroyAsync tasks not yet finished; while positive, reserveSlot waits instead of
	 * evicting more entries, since a slot is already about to be freed.
	 */
	private int _pendingTeardownCount;

	private boolean _closed;

	private final ScheduledExecutorService _maintenance;

	private final ExecutorService _teardown;

	BrowserSessionPool(int maxSessions, long idleTimeoutMillis, long acquireTimeoutMillis,
			LongSupplier clockNanos, Factory<S> factory, Destroyer<S> destroyer) {
		_maxSessions = Math.max(1, maxSessions);
		// For example, an idle timeout of 500 ms is raised to 1_000 ms; maxSessions of 0 becomes
		// 1.
		_idleTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(1_000, idleTimeoutMillis));
		_acquireTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(0, acquireTimeoutMillis));
		_clock = clockNanos;
		_factory = factory;
		_destroyer = destroyer;
		// Sweeps run twice per idle timeout: 300_000 ms gives a 150_000 ms period, and 500 ms
		// gives the 1_000 ms minimum.
		long sweepPeriodMillis = Math.max(1_000, idleTimeoutMillis / 2);
		_maintenance = Executors.newSingleThreadScheduledExecutor(daemon("browser-session-maintenance"));
		_maintenance.scheduleWithFixedDelay(this::sweepIdleSafely, sweepPeriodMillis, sweepPeriodMillis,
			TimeUnit.MILLISECONDS);
		// A cached pool lets several teardowns run in parallel so a slow browser shutdown does not
		// delay the others.
		_teardown = Executors.newCachedThreadPool(daemon("browser-session-teardown"));
	}

	private static ThreadFactory daemon(String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			// Daemon threads do not keep the JVM running if close is never called.
			thread.setDaemon(true);
			return thread;
		};
	}

	/**
	 * Runs {@code op} with the session pooled under {@code key}, creating the session on first use.
	 * The session stays pooled after {@code op} returns.
	 */
	<R> R run(Object key, Function<S, R> op) {
		Entry<S> entry = acquire(key);
		try {
			return op.apply(entry._session);
		} finally {
			// Releasing in finally keeps the use count right when op throws; a leaked count would
			// keep the entry from ever being swept or evicted.
			release(entry, false);
		}
	}

	/**
	 * Removes the pooled session for {@code key} so the next acquire creates a fresh one. A session
	 * still in use is only marked and removed once it is released.
	 */
	void invalidate(Object key) {
		_lock.lock();
		try {
			Entry<S> entry = _entries.get(key);
			if (entry == null || entry._removed) {
				return;
			}
			// Removing it now would destroy a session another caller is still using, so release
			// finishes the job once the count reaches zero.
			if (entry._inUse > 0) {
				entry._broken = true;
				return;
			}
			removeLocked(entry);
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Returns the entry for {@code key}, creating the session if absent. Creating a new session
	 * reserves a slot first, which blocks while the absolute pool cap is reached.
	 */
	private Entry<S> acquire(Object key) {
		_lock.lock();
		try {
			if (_closed) {
				throw new IllegalStateException("Browser session pool is closed.");
			}
			Entry<S> existing = _entries.get(key);
			// A pooled session already owns a slot, so no reservation is needed here.
			if (existing != null && !existing._removed && !existing._broken) {
				existing._inUse++;
				existing._lastAccessNanos = _clock.getAsLong();
				return existing;
			}
			// reserveSlot may wait, which releases the lock, so the map is checked again after
			// creation below.
			reserveSlot();
		} finally {
			_lock.unlock();
		}
		// Create the driver session outside the lock: it may start a browser and block.
		S session;
		try {
			session = _factory.create(key);
		} catch (RuntimeException | Error ex) {
			// Creation failed, so the slot reserved above would otherwise stay counted forever.
			releaseSlot();
			throw ex;
		}
		_lock.lock();
		try {
			Entry<S> race = _entries.get(key);
			if (race != null && !race._removed && !race._broken) {
				// Another call created the same owner first; keep one session and use its entry.
				destroyAsync(session);
				race._inUse++;
				race._lastAccessNanos = _clock.getAsLong();
				return race;
			}
			Entry<S> entry = new Entry<>(key, session, _clock.getAsLong());
			entry._inUse = 1;
			_entries.put(key, entry);
			return entry;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Reserves one live-session slot. Must be called with the lock held. On the cap path it reclaims
	 * an idle entry when no teardown is pending, and otherwise waits for a slot to be freed.
	 */
	private void reserveSlot() {
		long deadline = _clock.getAsLong() + _acquireTimeoutNanos;
		while (_activeCount >= _maxSessions) {
			// Evicts at most one idle entry per pass.
			if (_pendingTeardownCount == 0) {
				reclaimIdleLocked();
			}
			long remaining = deadline - _clock.getAsLong();
			if (remaining <= 0) {
				throw new BrowserBusyException("The browser is busy: all " + _maxSessions
					+ " concurrent sessions are in use. Retry shortly.");
			}
			try {
				// rethrowUnchecked lets a checked InterruptedException leave the lambda unwrapped;
				// the remaining time returned is ignored because the loop re-reads the clock.
				RunCancellationBinding.whileBlocked(() -> {
					try {
						return _slotFreed.awaitNanos(remaining);
					} catch (Throwable failure) {
						throw rethrowUnchecked(failure);
					}
				});
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new BrowserBusyException("Interrupted while waiting for a free browser session.");
			}
			// close signals _slotFreed, so a waiter wakes here and fails instead of reserving a
			// slot in a closed pool.
			if (_closed) {
				throw new IllegalStateException("Browser session pool is closed.");
			}
		}
		_activeCount++;
	}

	/** Evicts the least-recently-used entry that is not in use. Must hold the lock. */
	private boolean reclaimIdleLocked() {
		Entry<S> lru = null;
		// Linear scan; ties on access time keep the first entry the map yields.
		for (Entry<S> entry : _entries.values()) {
			if (entry._inUse == 0 && !entry._removed
				&& (lru == null || entry._lastAccessNanos < lru._lastAccessNanos)) {
				lru = entry;
			}
		}
		if (lru == null) {
			return false;
		}
		removeLocked(lru);
		return true;
	}

	/** Removes {@code entry} from the pool. Must hold the lock. */
	private void removeLocked(Entry<S> entry) {
		// The flag lets release and awaitInUseDrain skip an entry that was already removed, so it
		// is not removed or destroyed twice.
		entry._removed = true;
		_entries.remove(entry._key, entry);
		destroyAsync(entry._session);
	}

	private void release(Entry<S> entry, boolean discard) {
		_lock.lock();
		try {
			entry._inUse--;
			entry._lastAccessNanos = _clock.getAsLong();
			// discard is always false when called from run; removal then depends only on the
			// broken flag or the pool being closed.
			if (discard || entry._broken || _closed) {
				if (entry._inUse <= 0 && !entry._removed) {
					removeLocked(entry);
					// No _slotFreed signal here: the slot is freed only when the teardown started
					// by removeLocked finishes.
					_sessionsDrained.signalAll();
					return;
				}
			}
			if (entry._inUse <= 0) {
				_slotFreed.signalAll();
			}
		} finally {
			_lock.unlock();
		}
	}

	private void sweepIdleSafely() {
		try {
			sweepIdle();
		} catch (RuntimeException ex) {
			// Catching the exception keeps the scheduled task alive, because a scheduled executor
			// cancels later runs of a task that throws.
			Logger.warn("Browser session idle sweep failed.", ex, BrowserSessionPool.class);
		}
	}

	void sweepIdle() {
		_lock.lock();
		try {
			long now = _clock.getAsLong();
			List<Entry<S>> expired = new ArrayList<>();
			for (Entry<S> entry : _entries.values()) {
				// With a 60 s timeout, an entry last touched at 100 s expires in a sweep at 161 s,
				// since 61 s is at least 60 s.
				if (entry._inUse == 0 && !entry._removed && now - entry._lastAccessNanos >= _idleTimeoutNanos) {
					expired.add(entry);
				}
			}
			// Removal happens in a second loop because removeLocked changes _entries, which would
			// break the iteration above.
			for (Entry<S> entry : expired) {
				removeLocked(entry);
			}
		} finally {
			_lock.unlock();
		}
	}

	/** Number of pooled live sessions. */
	int liveSessionCount() {
		_lock.lock();
		try {
			return _entries.size();
		} finally {
			_lock.unlock();
		}
	}

	/** Number of reserved resources, including sessions whose teardown is still in progress. */
	int liveResourceCount() {
		_lock.lock();
		try {
			return _activeCount;
		} finally {
			_lock.unlock();
		}
	}

	private void destroyAsync(S session) {
		// Counted before submitting so the count is already raised when finishTeardown runs.
		_pendingTeardownCount++;
		Runnable task = () -> {
			try {
				_destroyer.destroy(session);
			} catch (RuntimeException ex) {
				Logger.warn("Failed to destroy a browser session cleanly.", ex, BrowserSessionPool.class);
			} finally {
				finishTeardown();
			}
		};
		try {
			_teardown.execute(task);
		} catch (RejectedExecutionException shuttingDown) {
			// Rejected once the executor has shut down, so the teardown runs on its own daemon
			// thread, which still calls finishTeardown.
			daemon("browser-session-teardown").newThread(task).start();
		}
	}

	private void finishTeardown() {
		_lock.lock();
		try {
			// Clamped at zero so the count never goes negative.
			_pendingTeardownCount = Math.max(0, _pendingTeardownCount - 1);
			_activeCount = Math.max(0, _activeCount - 1);
			_slotFreed.signalAll();
		} finally {
			_lock.unlock();
		}
	}

	private void releaseSlot() {
		_lock.lock();
		try {
			_activeCount = Math.max(0, _activeCount - 1);
			_slotFreed.signalAll();
		} finally {
			_lock.unlock();
		}
	}

	@Override
	public void close() {
		List<Entry<S>> doomed;
		_lock.lock();
		try {
			// A second close returns at once.
			if (_closed) {
				return;
			}
			_closed = true;
			// Idle entries are destroyed straight away; entries still in use get a grace period to
			// be released.
			doomed = takeIdleLocked();
			// Wakes callers blocked in reserveSlot so they see the closed flag.
			_slotFreed.signalAll();
		} finally {
			_lock.unlock();
		}
		// Destroyed on the closing thread, with the lock released, rather than through
		// destroyAsync.
		destroyAll(doomed);
		// Entries still in use after the grace period are destroyed here so their sessions cannot
		// leak.
		destroyAll(awaitInUseDrain());
		// shutdownNow stops future sweeps; shutdown lets teardowns already queued by release
		// finish.
		_maintenance.shutdownNow();
		_teardown.shutdown();
	}

	/** Removes and returns every entry that is not in use. Must be called with the lock held. */
	private List<Entry<S>> takeIdleLocked() {
		List<Entry<S>> taken = new ArrayList<>();
		// Iterates a copy because entries are removed from the map inside the loop.
		for (Entry<S> entry : new ArrayList<>(_entries.values())) {
			if (entry._inUse <= 0) {
				entry._removed = true;
				_entries.remove(entry._key);
				taken.add(entry);
			}
		}
		return taken;
	}

	/**
	 * Waits up to {@link #DRAIN_TIMEOUT_MILLIS} for in-use entries to be released through
	 * {@link #release} (which destroys them once they are no longer in use), then removes any that
	 * remain from the pool.
	 *
	 * @return the entries that did not release in time; the caller destroys them.
	 */
	private List<Entry<S>> awaitInUseDrain() {
		_lock.lock();
		try {
			long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DRAIN_TIMEOUT_MILLIS);
			// Re-checking the map after each wake handles spurious wakeups and signals from other
			// entries.
			while (!_entries.isEmpty()) {
				long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					break;
				}
				try {
					_sessionsDrained.awaitNanos(remaining);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			List<Entry<S>> stuck = new ArrayList<>(_entries.values());
			for (Entry<S> entry : stuck) {
				// Marking them makes a late release skip removeLocked, so only destroyAll destroys
				// these sessions.
				entry._removed = true;
			}
			_entries.clear();
			if (!stuck.isEmpty()) {
				Logger.warn("Destroying " + stuck.size()
					+ " browser session(s) whose call did not return within " + DRAIN_TIMEOUT_MILLIS
					+ " ms of shutdown.",
					BrowserSessionPool.class);
			}
			return stuck;
		} finally {
			_lock.unlock();
		}
	}

	private void destroyAll(List<Entry<S>> entries) {
		for (Entry<S> entry : entries) {
			try {
				_destroyer.destroy(entry._session);
			} catch (RuntimeException ex) {
				Logger.warn("Failed to destroy a browser session during shutdown.", ex,
					BrowserSessionPool.class);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, and the erased cast throws the
		// original throwable unchanged; the declared return type lets callers write throw.
		throw (T) thrown;
	}
}
