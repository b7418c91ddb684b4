/*
 * Stand-in for the host framework's history helpers. The stand-in reads committed state directly, so a
 * session always sees the newest commit.
 */
package com.cyrarix.knowledge.service;

/**
 * Access to revisions.
 */
public final class HistoryUtils {

	private HistoryUtils() {
	}

	/** Moves the session's view to the newest commit; reads are always current in the stand-in. */
	public static void updateSessionRevision() {
		// Nothing to move.
	}

	/** The revision of the given commit number. */
	public static Revision getRevision(long commitNumber) {
		return new Revision(commitNumber);
	}

	/** The revision of the newest commit. */
	public static Revision getLastRevision() {
		return new Revision(PersistencyLayer.getKnowledgeBase().getHistoryManager().getLastRevision());
	}
}
