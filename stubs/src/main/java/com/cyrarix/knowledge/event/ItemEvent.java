/*
 * Stand-in for the host framework's event of one item in a change set.
 */
package com.cyrarix.knowledge.event;

import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.dob.meta.MetaObject;

/**
 * Something happened to one item; a deletion is a plain event.
 */
public class ItemEvent {

	private final MetaObject _type;

	private final ObjectKey _key;

	/** Creates the event of the item with the given key in the given table. */
	public ItemEvent(MetaObject type, ObjectKey key) {
		_type = type;
		_key = key;
	}

	/** The table of the item. */
	public MetaObject getObjectType() {
		return _type;
	}

	/** The number of the item. */
	public Object getObjectName() {
		return _key.getObjectName();
	}

	/** The key of the item. */
	public ObjectKey getObjectId() {
		return _key;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + _key + ")";
	}
}
