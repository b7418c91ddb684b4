/*
 * Stand-in for the host framework's creation or update of an item in a change set.
 */
package com.cyrarix.knowledge.event;

import java.util.Map;

import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.dob.meta.MetaObject;

/**
 * A creation (with all values) or an update (with the changed values); references are
 * {@link ObjectKey}s.
 */
public class ItemChange extends ItemEvent {

	private final Map<String, Object> _values;

	/** Creates the change with the given values. */
	public ItemChange(MetaObject type, ObjectKey key, Map<String, Object> values) {
		super(type, key);
		_values = values;
	}

	/** The values written. */
	public Map<String, Object> getValues() {
		return _values;
	}
}
