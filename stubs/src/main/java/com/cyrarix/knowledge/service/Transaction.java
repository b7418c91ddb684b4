/*
 * Stand-in for the host framework's transaction of a thread.
 */
package com.cyrarix.knowledge.service;

/**
 * A transaction of the current thread: {@link #commit()} publishes its changes, {@link #close()}
 * without a commit rolls them back. A nested transaction's commit folds into the outer one.
 */
public interface Transaction extends AutoCloseable {

	/** Publishes the changes (for a nested transaction: keeps them for the outer one). */
	void commit();

	/** Ends the transaction; rolls back when it was not committed. */
	@Override
	void close();
}
