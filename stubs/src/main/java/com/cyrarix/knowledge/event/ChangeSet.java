/*
 * Stand-in for the host framework's change set: what one commit changed.
 */
package com.cyrarix.knowledge.event;

import java.util.List;

/**
 * The creations, updates and deletions of one commit.
 */
public record ChangeSet(long revision, List<ItemChange> creations, List<ItemChange> updates,
		List<ItemEvent> deletions) {

	/** The number of the commit. */
	public long getRevision() {
		return revision;
	}

	/** The items created, with all their values. */
	public List<ItemChange> getCreations() {
		return creations;
	}

	/** The items updated, with the values changed. */
	public List<ItemChange> getUpdates() {
		return updates;
	}

	/** The items deleted. */
	public List<ItemEvent> getDeletions() {
		return deletions;
	}
}
