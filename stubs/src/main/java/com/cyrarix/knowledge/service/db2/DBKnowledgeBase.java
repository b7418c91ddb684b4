/*
 * Stand-in for the host framework's knowledge base: all objects in memory, transactions bound to
 * threads, and every commit kept as a change set.
 */
package com.cyrarix.knowledge.service.db2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.dob.meta.MetaObject;
import com.cyrarix.knowledge.event.ChangeSet;
import com.cyrarix.knowledge.event.ChangeSetReader;
import com.cyrarix.knowledge.event.ItemChange;
import com.cyrarix.knowledge.event.ItemEvent;
import com.cyrarix.knowledge.objects.KnowledgeItem;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.HistoryManager;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.MORepository;
import com.cyrarix.knowledge.service.ReaderConfig;
import com.cyrarix.knowledge.service.Transaction;

/**
 * The in-memory knowledge base.
 *
 * <p>
 * Writes go to the buffer of the writing thread's transaction, which only that thread sees. A commit
 * publishes the buffer at once under the next commit number and keeps its change set; closing a
 * transaction without a commit discards the buffer (back to the state at its begin for a nested one).
 * </p>
 */
public class DBKnowledgeBase implements KnowledgeBase, HistoryManager, MORepository {

	private final ThreadLocal<TxState> _tx = new ThreadLocal<>();

	private final ThreadLocal<Boolean> _readOnly = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private final AtomicLong _ids = new AtomicLong();

	private final Map<String, MetaObject> _tables = new ConcurrentHashMap<>();

	/** Committed, alive items by table. */
	private final Map<String, Set<DBKnowledgeItem>> _items = new HashMap<>();

	private final List<ChangeSet> _history = new ArrayList<>();

	/** Committed, alive items by key. */
	private final Map<ObjectKey, DBKnowledgeItem> _byKey = new HashMap<>();

	private volatile long _revision;

	/** The buffer of one thread's transaction. */
	private static final class TxState {

		int _depth;

		Map<DBKnowledgeItem, Map<String, Object>> _changes = new LinkedHashMap<>();

		Set<DBKnowledgeItem> _created = new LinkedHashSet<>();

		Set<DBKnowledgeItem> _deleted = new LinkedHashSet<>();

		TxState copy() {
			TxState result = new TxState();
			_changes.forEach((item, values) -> result._changes.put(item, new HashMap<>(values)));
			result._created.addAll(_created);
			result._deleted.addAll(_deleted);
			return result;
		}
	}

	/** One (possibly nested) transaction of a thread. */
	private final class Tx implements Transaction {

		private final TxState _state;

		private final TxState _savepoint;

		private boolean _done;

		Tx(TxState state) {
			_state = state;
			_savepoint = state._depth == 0 ? null : state.copy();
			state._depth++;
		}

		@Override
		public void commit() {
			if (_done) {
				throw new IllegalStateException("Transaction already ended.");
			}
			if (_savepoint == null) {
				publish(_state);
			}
			_done = true;
		}

		@Override
		public void close() {
			if (!_done) {
				_done = true;
				if (_savepoint == null) {
					for (DBKnowledgeItem item : _state._created) {
						item._alive = false;
					}
				} else {
					_state._changes = _savepoint._changes;
					_state._created = _savepoint._created;
					_state._deleted = _savepoint._deleted;
				}
			}
			if (--_state._depth == 0) {
				_tx.remove();
			}
		}
	}

	/** Registers a table, named by the model. */
	public MetaObject addTable(String name) {
		return _tables.computeIfAbsent(name, n -> () -> n);
	}

	@Override
	public MetaObject getTypeOrNull(String name) {
		return _tables.get(name);
	}

	@Override
	public MORepository getMORepository() {
		return this;
	}

	@Override
	public HistoryManager getHistoryManager() {
		return this;
	}

	@Override
	public Transaction beginTransaction() {
		return beginTransaction(null);
	}

	@Override
	public Transaction beginTransaction(ResKey label) {
		TxState state = _tx.get();
		if (state == null) {
			state = new TxState();
			_tx.set(state);
		}
		return new Tx(state);
	}

	/**
	 * The open transaction of the current thread, or null.
	 */
	public Object getCurrentDBContext() {
		return _tx.get();
	}

	/**
	 * What the open transaction of the current thread creates, changes (with the names of the
	 * changed attributes) and deletes; all empty outside a transaction.
	 */
	public PendingChanges getPendingChanges() {
		TxState state = _tx.get();
		if (state == null) {
			return new PendingChanges(List.of(), Map.of(), List.of());
		}
		Map<DBKnowledgeItem, Set<String>> updated = new LinkedHashMap<>();
		state._changes.forEach((item, values) -> {
			if (!state._created.contains(item)) {
				updated.put(item, new LinkedHashSet<>(values.keySet()));
			}
		});
		return new PendingChanges(List.copyOf(state._created), updated, List.copyOf(state._deleted));
	}

	/** The changes of an open transaction, see {@link #getPendingChanges()}. */
	public record PendingChanges(List<DBKnowledgeItem> created, Map<DBKnowledgeItem, Set<String>> updated,
			List<DBKnowledgeItem> deleted) {
		// Pure value.
	}

	@Override
	public <T, E1 extends Throwable, E2 extends Throwable> T withoutModifications(ComputationEx2<T, E1, E2> job)
			throws E1, E2 {
		boolean before = _readOnly.get();
		_readOnly.set(Boolean.TRUE);
		try {
			return job.run();
		} finally {
			_readOnly.set(before);
		}
	}

	@Override
	public long getLastRevision() {
		return _revision;
	}

	@Override
	public long getLastUpdate(KnowledgeItem item) {
		return ((DBKnowledgeItem) item)._lastUpdate;
	}

	@Override
	public synchronized ChangeSetReader getChangeSetReader(ReaderConfig config) {
		List<ChangeSet> result = new ArrayList<>();
		for (ChangeSet changes : _history) {
			if (changes.revision() >= config.start().getCommitNumber()
				&& changes.revision() <= config.stop().getCommitNumber()) {
				result.add(changes);
			}
		}
		return new ChangeSetReader(result);
	}

	@Override
	public Collection<KnowledgeObject> getAllKnowledgeObjects(String table) {
		Set<KnowledgeObject> result;
		synchronized (this) {
			result = new LinkedHashSet<>(_items.getOrDefault(table, Set.of()));
		}
		TxState state = _tx.get();
		if (state != null) {
			for (DBKnowledgeItem item : state._created) {
				if (item.getTableName().equals(table)) {
					result.add(item);
				}
			}
			result.removeAll(state._deleted);
		}
		return result;
	}

	@Override
	public synchronized KnowledgeItem resolveObjectKey(ObjectKey key) {
		return _byKey.get(key);
	}

	/** The names of all tables. */
	public Collection<String> tables() {
		return new ArrayList<>(_tables.keySet());
	}

	/** The values of the item as the current thread sees them. */
	public Collection<Object> values(KnowledgeItem item) {
		DBKnowledgeItem dbItem = (DBKnowledgeItem) item;
		Map<String, Object> result;
		synchronized (this) {
			result = new HashMap<>(dbItem._values);
		}
		TxState state = _tx.get();
		if (state != null && state._changes.containsKey(dbItem)) {
			result.putAll(state._changes.get(dbItem));
		}
		return result.values();
	}

	/** Creates a new item in the given table within the current thread's transaction. */
	public DBKnowledgeItem createItem(String table) {
		TxState state = writable();
		addTable(table);
		DBKnowledgeItem item = new DBKnowledgeItem(this, new ObjectKey(table, _ids.incrementAndGet()));
		state._created.add(item);
		return item;
	}

	Object read(DBKnowledgeItem item, String attribute) {
		TxState state = _tx.get();
		if (state != null) {
			Map<String, Object> changes = state._changes.get(item);
			if (changes != null && changes.containsKey(attribute)) {
				return changes.get(attribute);
			}
		}
		synchronized (this) {
			return item._values.get(attribute);
		}
	}

	void write(DBKnowledgeItem item, String attribute, Object value) {
		TxState state = writable();
		if (!isAlive(item)) {
			throw new IllegalStateException("Object was deleted: " + item);
		}
		state._changes.computeIfAbsent(item, x -> new HashMap<>()).put(attribute, value);
	}

	void delete(DBKnowledgeItem item) {
		TxState state = writable();
		if (!state._created.remove(item)) {
			state._deleted.add(item);
		} else {
			item._alive = false;
		}
		state._changes.remove(item);
	}

	boolean isAlive(DBKnowledgeItem item) {
		TxState state = _tx.get();
		if (state != null) {
			if (state._deleted.contains(item)) {
				return false;
			}
			if (state._created.contains(item)) {
				return true;
			}
		}
		return item._alive;
	}

	private TxState writable() {
		if (_readOnly.get()) {
			throw new IllegalStateException("Modifications are not allowed here.");
		}
		TxState state = _tx.get();
		if (state == null) {
			throw new IllegalStateException("Modification outside a transaction.");
		}
		return state;
	}

	private synchronized void publish(TxState state) {
		long revision = _revision + 1;
		List<ItemChange> creations = new ArrayList<>();
		List<ItemChange> updates = new ArrayList<>();
		List<ItemEvent> deletions = new ArrayList<>();
		for (DBKnowledgeItem item : state._created) {
			item._alive = true;
			_items.computeIfAbsent(item.getTableName(), t -> new LinkedHashSet<>()).add(item);
			_byKey.put(item.getObjectKey(), item);
			Map<String, Object> values = state._changes.getOrDefault(item, Map.of());
			creations.add(new ItemChange(addTable(item.getTableName()), item.getObjectKey(), keys(values)));
		}
		for (Map.Entry<DBKnowledgeItem, Map<String, Object>> entry : state._changes.entrySet()) {
			DBKnowledgeItem item = entry.getKey();
			item._values.putAll(entry.getValue());
			item._lastUpdate = revision;
			if (!state._created.contains(item)) {
				updates.add(new ItemChange(addTable(item.getTableName()), item.getObjectKey(), keys(entry.getValue())));
			}
		}
		for (DBKnowledgeItem item : state._deleted) {
			item._alive = false;
			item._lastUpdate = revision;
			_items.getOrDefault(item.getTableName(), new LinkedHashSet<>()).remove(item);
			_byKey.remove(item.getObjectKey());
			deletions.add(new ItemEvent(addTable(item.getTableName()), item.getObjectKey()));
		}
		for (DBKnowledgeItem item : state._created) {
			item._lastUpdate = revision;
		}
		_history.add(new ChangeSet(revision, creations, updates, deletions));
		_revision = revision;
		state._changes = new LinkedHashMap<>();
		state._created = new LinkedHashSet<>();
		state._deleted = new LinkedHashSet<>();
	}

	/** The values with references replaced by their keys, as a change set holds them. */
	private static Map<String, Object> keys(Map<String, Object> values) {
		Map<String, Object> result = new LinkedHashMap<>();
		values.forEach((name, value) -> result.put(name, key(value)));
		return result;
	}

	private static Object key(Object value) {
		if (value instanceof KnowledgeItem item) {
			return item.getObjectKey();
		}
		if (value instanceof Collection<?> many) {
			List<Object> result = new ArrayList<>();
			many.forEach(v -> result.add(key(v)));
			return result;
		}
		return value;
	}
}
