package com.cyrarix.tl.ai.core.agent;

/**
 * Thrown by {@link TransactionScope#acquireLock(String, com.cyrarix.model.TLObject)} when another
 * run holds the lock on the object.
 */
public class LockConflictException extends Exception {

	/**
	 * Creates a {@link LockConflictException}.
	 */
	public LockConflictException(String message) {
		super(message);
	}

}
