/*
 * Stand-in for the host framework's session manager: runs jobs in the session of a person.
 */
package com.cyrarix.util;

import com.cyrarix.basic.thread.InContext;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.knowledge.wrap.person.Person;

/**
 * Runs jobs as a given person.
 */
public final class TLContextManager {

	private TLContextManager() {
	}

	/** Runs the job in a new session of the given person on the current thread. */
	public static void inPersonContext(Person person, InContext job) {
		ThreadContextManager.inContext(new TLContext(person),
			(ComputationEx2<Void, RuntimeException, RuntimeException>) () -> {
				job.inContext();
				return null;
			});
	}
}
