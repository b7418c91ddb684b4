package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * The decrypted cookie seeds of parked browser sessions.
 * 
 * <ol>
 * <li>only a fixed, small number of seeds are held at the same time,</li>
 * <li>a seed holds decrypted cookies only for a fixed amount of time,</li>
 * <li>a seed is dropped when it is discarded or the store is cleared.</li>
 * </ol>
 */
final class CookieSeedStore {

	/** Ten minutes. */
	static final long TTL_MILLIS = TimeUnit.MINUTES.toMillis(10);

	/** How many seeds are held at most by default. */
	static final int MAX_ENTRIES = 32;

	/** A decrypted cookie seed and when it was installed. */
	private record Seed(String storageState, long installedNanos) {
	}

	/** The decrypted seeds by the session they belong to, oldest first. Guarded by this. */
	private final LinkedHashMap<Object, Seed> _seeds = new LinkedHashMap<>();

	/** How long a seed may live, in nanoseconds. */
	private final long _ttlNanos;

	/** How many seeds are held at most at the same time. */
	private final int _maxEntries;

	/** The clock in nanoseconds. */
	private final LongSupplier _clock;

	CookieSeedStore() {
		this(TTL_MILLIS, MAX_ENTRIES, System::nanoTime);
	}

	CookieSeedStore(long ttlMillis, int maxEntries, LongSupplier clockNanos) {
		// At least one millisecond and one entry, so a zero or negative setting cannot make every
		// seed expire or be evicted at once.
		this._ttlNanos = TimeUnit.MILLISECONDS.toNanos(Math.max(1L, ttlMillis));
		this._maxEntries = Math.max(1, maxEntries);
		this._clock = clockNanos;
	}

	/** Remembers the decrypted {@code storageState} as the seed of the given session. */
	synchronized void install(Object session, String storageState) {
		// Expired seeds go first so they do not count against the entry limit.
		purgeExpired();
		// Re-insertion moves the seed behind all others: eviction takes the least recently
		// installed one.
		_seeds.remove(session);
		_seeds.put(session, new Seed(storageState, _clock.getAsLong()));
		// Evicts from the head, which holds the least recently installed seed; lookup does not
		// refresh order.
		while (_seeds.size() > _maxEntries) {
			Iterator<Object> oldest = _seeds.keySet().iterator();
			oldest.next();
			oldest.remove();
			Logger.info("A parked browser cookie seed was dropped: at most " + _maxEntries
				+ " decrypted cookie states are held at once.", CookieSeedStore.class);
		}
	}

	/** The decrypted seed of the given session, or {@code null}. Does not consume the seed. */
	synchronized String lookup(Object session) {
		purgeExpired();
		Seed seed = _seeds.get(session);
		return seed == null ? null : seed.storageState();
	}

	/** Drops the seed of the given session. */
	synchronized void discard(Object session) {
		_seeds.remove(session);
	}

	/** Drops all seeds. */
	synchronized void clear() {
		_seeds.clear();
	}

	/** How many decrypted seeds are held. */
	synchronized int size() {
		purgeExpired();
		return _seeds.size();
	}

	private void purgeExpired() {
		long now = _clock.getAsLong();
		Iterator<Map.Entry<Object, Seed>> seeds = _seeds.entrySet().iterator();
		while (seeds.hasNext()) {
			Seed seed = seeds.next().getValue();
			// Comparing by difference stays correct when nanoTime wraps; a seed exactly ttl old is
			// expired.
			if (now - seed.installedNanos() >= _ttlNanos) {
				seeds.remove();
			}
		}
	}

}
