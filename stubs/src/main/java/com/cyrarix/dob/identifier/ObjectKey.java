/*
 * Stand-in for the host framework's identity of a stored object: its table and its number.
 */
package com.cyrarix.dob.identifier;

import java.util.Objects;

/**
 * The key of a knowledge item, with the external form <code>Table:id</code>.
 */
public final class ObjectKey {

	private final String _table;

	private final Long _name;

	/** Creates the key of the object with the given number in the given table. */
	public ObjectKey(String table, long name) {
		_table = table;
		_name = name;
	}

	/** The table of the object. */
	public String getTableName() {
		return _table;
	}

	/** The number of the object within the knowledge base. */
	public Object getObjectName() {
		return _name;
	}

	/** The external form <code>Table:id</code>. */
	public String asString() {
		return _table + ":" + _name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectKey other && other._table.equals(_table) && other._name.equals(_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_table, _name);
	}

	@Override
	public String toString() {
		return asString();
	}
}
