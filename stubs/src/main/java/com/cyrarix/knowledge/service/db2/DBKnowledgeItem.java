/*
 * Stand-in for the host framework's stored item: committed values plus the writes of the open
 * transaction of the reading thread.
 */
package com.cyrarix.knowledge.service.db2;

import java.util.HashMap;
import java.util.Map;

import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.knowledge.objects.KnowledgeAssociation;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.model.TLObject;

/**
 * An item of the in-memory {@link DBKnowledgeBase}.
 */
public class DBKnowledgeItem implements KnowledgeObject, KnowledgeAssociation {

	private final DBKnowledgeBase _kb;

	private final ObjectKey _key;

	/** Committed values; guarded by the knowledge base. */
	final Map<String, Object> _values = new HashMap<>();

	/** Whether the creation is committed and the deletion is not. */
	volatile boolean _alive;

	/** The number of the last commit that touched this item. */
	volatile long _lastUpdate;

	private TLObject _wrapper;

	DBKnowledgeItem(DBKnowledgeBase kb, ObjectKey key) {
		_kb = kb;
		_key = key;
	}

	/** Binds the model object that wraps this item. */
	public void initWrapper(TLObject wrapper) {
		_wrapper = wrapper;
	}

	@Override
	public TLObject getWrapper() {
		return _wrapper;
	}

	@Override
	public Object getAttributeValue(String attribute) {
		return _kb.read(this, attribute);
	}

	@Override
	public void setAttributeValue(String attribute, Object value) {
		_kb.write(this, attribute, value);
	}

	@Override
	public String getTableName() {
		return _key.getTableName();
	}

	@Override
	public ObjectKey getObjectKey() {
		return _key;
	}

	@Override
	public boolean isAlive() {
		return _kb.isAlive(this);
	}

	@Override
	public void delete() {
		_kb.delete(this);
	}

	@Override
	public String toString() {
		return _key.asString();
	}
}
