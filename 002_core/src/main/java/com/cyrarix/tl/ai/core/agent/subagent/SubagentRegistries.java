package com.cyrarix.tl.ai.core.agent.subagent;

import java.util.HashMap;
import java.util.Map;

/**
 * The subagent registries of the conversations, shared by the runs of one conversation while they
 * borrow it.
 */
public final class SubagentRegistries {

	private static final Map<String, Entry> REGISTRIES = new HashMap<>();

	private SubagentRegistries() {
		// Utility class.
	}

	/** A registry with the number of its open leases. */
	private static final class Entry {

		final SubagentJobRegistry _registry = new SubagentJobRegistry();

		int _leases;
	}

	/**
	 * The key of the registry of the given conversation.
	 */
	public static String conversationKey(String conversationId) {
		return "conversation:" + conversationId;
	}

	/**
	 * The registry of the key, made when there is none, until the lease is closed; the last closed
	 * lease drops the registry.
	 */
	public static synchronized Lease borrow(String key) {
		Entry entry = REGISTRIES.computeIfAbsent(key, k -> new Entry());
		entry._leases++;
		return new Lease(key, entry);
	}

	/**
	 * The registry of the key, {@code null} when nobody borrows it.
	 */
	public static synchronized SubagentJobRegistry find(String key) {
		Entry entry = REGISTRIES.get(key);
		return entry == null ? null : entry._registry;
	}

	/**
	 * Drops the registry of the key, whoever still borrows it.
	 */
	public static synchronized void remove(String key) {
		REGISTRIES.remove(key);
	}

	static synchronized void release(String key, Entry entry) {
		if (--entry._leases <= 0 && REGISTRIES.get(key) == entry) {
			REGISTRIES.remove(key);
		}
	}

	/**
	 * A borrowed registry.
	 */
	public static final class Lease implements AutoCloseable {

		private final String _key;

		private final Entry _entry;

		private boolean _closed;

		Lease(String key, Entry entry) {
			_key = key;
			_entry = entry;
		}

		/**
		 * The borrowed registry.
		 */
		public SubagentJobRegistry registry() {
			return _entry._registry;
		}

		@Override
		public void close() {
			if (!_closed) {
				_closed = true;
				release(_key, _entry);
			}
		}
	}

}
