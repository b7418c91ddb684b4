package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Revision;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.service.db2.DBKnowledgeBase;
import com.cyrarix.knowledge.service.db2.DBKnowledgeItem;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.tl.ai.core.security.ToolChangeSet;
import com.cyrarix.tl.ai.tool.api.CancellationToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transaction of one agent turn: opened lazily before the first writing tool call, committed or
 * rolled back when the turn ends.
 *
 * <p>
 * The transaction is that of the knowledge base on the thread that calls {@link #begin()}.
 * </p>
 */
public class TransactionScope implements AutoCloseable {

	/** A scope that never opens a transaction: writing tools run without one. */
	public static final TransactionScope NOOP = new TransactionScope(CancellationToken.UNCANCELLABLE, true);

	/** Objects locked by an open scope, by lock name and object. */
	private static final Map<String, TransactionScope> LOCKS = new ConcurrentHashMap<>();

	private final CancellationToken _cancellation;

	private final boolean _noOp;

	private Transaction _transaction;

	private Revision _revision;

	/**
	 * Creates a {@link TransactionScope} of a run that is cancelled through the given token.
	 */
	public TransactionScope(CancellationToken cancellation) {
		this(cancellation, false);
	}

	private TransactionScope(CancellationToken cancellation, boolean noOp) {
		_cancellation = cancellation == null ? CancellationToken.UNCANCELLABLE : cancellation;
		_noOp = noOp;
	}

	/**
	 * Whether this scope never opens a transaction.
	 */
	public boolean isNoOp() {
		return _noOp;
	}

	/**
	 * Whether a transaction is open.
	 */
	public synchronized boolean isActive() {
		return _transaction != null;
	}

	/**
	 * Opens the transaction.
	 */
	public synchronized void begin() {
		if (_noOp || _transaction != null) {
			return;
		}
		if (_cancellation.isCancelled()) {
			throw new IllegalStateException("The run was cancelled; no transaction is opened.");
		}
		_revision = null;
		_transaction = kb().beginTransaction();
	}

	/**
	 * Commits the open transaction.
	 *
	 * @throws TransactionException
	 *         When the knowledge base refuses the commit; the transaction is rolled back then.
	 */
	public synchronized void commit() {
		if (_transaction == null) {
			return;
		}
		Transaction tx = _transaction;
		_transaction = null;
		try {
			tx.commit();
			_revision = new Revision(kb().getHistoryManager().getLastRevision());
		} catch (RuntimeException ex) {
			throw new TransactionException("Commit failed: " + ex.getMessage(), ex);
		} finally {
			tx.close();
			releaseLocks();
		}
	}

	/**
	 * The revision of the last commit, {@code null} if none.
	 */
	public synchronized Revision commitRevision() {
		return _revision;
	}

	/**
	 * Rolls back the open transaction.
	 */
	public synchronized void rollback() {
		if (_transaction == null) {
			return;
		}
		Transaction tx = _transaction;
		_transaction = null;
		try {
			tx.close();
		} finally {
			releaseLocks();
		}
	}

	/**
	 * The changes made in the open transaction.
	 */
	public ToolChangeSet changes() {
		if (!isActive() || !(kb() instanceof DBKnowledgeBase db)) {
			return ToolChangeSet.EMPTY;
		}
		DBKnowledgeBase.PendingChanges pending = db.getPendingChanges();
		List<ToolChangeSet.Creation> created = new ArrayList<>();
		for (DBKnowledgeItem item : pending.created()) {
			TLObject object = item.getWrapper();
			if (object != null && object.tType() instanceof TLClass type) {
				created.add(new ToolChangeSet.Creation(object, type, object.tContainer(), null));
			}
		}
		Map<TLObject, Set<TLStructuredTypePart>> updated = new LinkedHashMap<>();
		pending.updated().forEach((item, attributes) -> {
			TLObject object = item.getWrapper();
			if (object == null || object.tType() == null) {
				return;
			}
			Set<TLStructuredTypePart> parts = new LinkedHashSet<>();
			for (String attribute : attributes) {
				TLStructuredTypePart part = object.tType().getPart(attribute);
				if (part != null) {
					parts.add(part);
				}
			}
			updated.put(object, parts);
		});
		List<TLObject> deleted = new ArrayList<>();
		for (DBKnowledgeItem item : pending.deleted()) {
			if (item.getWrapper() != null) {
				deleted.add(item.getWrapper());
			}
		}
		return new ToolChangeSet(created, updated, deleted);
	}

	/**
	 * Locks the object under the given name until this scope's transaction ends.
	 *
	 * @throws LockConflictException
	 *         When another open scope holds the lock.
	 */
	public void acquireLock(String name, TLObject object) throws LockConflictException {
		if (_noOp) {
			return;
		}
		String key = name + '/' + System.identityHashCode(object);
		TransactionScope holder = LOCKS.putIfAbsent(key, this);
		if (holder != null && holder != this) {
			throw new LockConflictException("The object is being changed by another run (" + name + ").");
		}
	}

	private void releaseLocks() {
		LOCKS.values().removeIf(holder -> holder == this);
	}

	/**
	 * Rolls back what is still open.
	 */
	@Override
	public void close() {
		rollback();
	}

	private static KnowledgeBase kb() {
		return PersistencyLayer.getKnowledgeBase();
	}

}
