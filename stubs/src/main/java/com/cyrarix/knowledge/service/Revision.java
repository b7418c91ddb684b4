/*
 * Stand-in for the host framework's revision: the number of a commit.
 */
package com.cyrarix.knowledge.service;

/**
 * The state of the knowledge base after a commit.
 */
public final class Revision {

	/** The newest state. */
	public static final Revision CURRENT = new Revision(Long.MAX_VALUE);

	private final long _commitNumber;

	/** The revision after the commit of the given number. */
	public Revision(long commitNumber) {
		_commitNumber = commitNumber;
	}

	/** The number of the commit. */
	public long getCommitNumber() {
		return _commitNumber;
	}

	@Override
	public String toString() {
		return this == CURRENT ? "CURRENT" : "r" + _commitNumber;
	}
}
