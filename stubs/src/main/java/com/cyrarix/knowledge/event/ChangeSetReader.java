/*
 * Stand-in for the host framework's reader of the stored change sets.
 */
package com.cyrarix.knowledge.event;

import java.util.Iterator;
import java.util.List;

/**
 * Reads change sets one after another.
 */
public class ChangeSetReader implements AutoCloseable {

	private final Iterator<ChangeSet> _changes;

	/** Creates the reader over the given change sets. */
	public ChangeSetReader(List<ChangeSet> changes) {
		_changes = changes.iterator();
	}

	/** The next change set, null at the end. */
	public ChangeSet read() {
		return _changes.hasNext() ? _changes.next() : null;
	}

	@Override
	public void close() {
		// Nothing held.
	}
}
