/*
 * Stand-in for the host framework's stored item: a row of attribute values in a table.
 */
package com.cyrarix.knowledge.objects;

import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.model.TLObject;

/**
 * A stored item of the knowledge base; the values seen are those of the reading thread's transaction.
 */
public interface KnowledgeItem {

	/** The value of the attribute, null when it has none. */
	Object getAttributeValue(String attribute);

	/** Sets the attribute; needs a transaction of the current thread. */
	void setAttributeValue(String attribute, Object value);

	/** The table of this item. */
	String getTableName();

	/** The identity of this item. */
	ObjectKey getObjectKey();

	/** Whether this item exists for the current thread. */
	boolean isAlive();

	/** Deletes this item; needs a transaction of the current thread. */
	void delete();

	/** The model object that wraps this item. */
	TLObject getWrapper();
}
