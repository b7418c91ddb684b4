/*
 * Stand-in for the host framework's thread context manager: binds a session to the current thread
 * and runs jobs in a session or as a system interaction.
 */
package com.cyrarix.basic.thread;

import com.cyrarix.basic.SubSessionContext;
import com.cyrarix.basic.util.ComputationEx2;

/**
 * Binds {@link SubSessionContext}s to threads.
 */
public final class ThreadContextManager {

	private static final ThreadLocal<SubSessionContext> SESSION = new ThreadLocal<>();

	private ThreadContextManager() {
	}

	/** The session of the current thread, null outside a session. */
	public static SubSessionContext getSubSession() {
		return SESSION.get();
	}

	/** Binds the given session to the current thread (null unbinds) and returns the one before. */
	public static SubSessionContext setSubSession(SubSessionContext session) {
		SubSessionContext before = SESSION.get();
		SESSION.set(session);
		return before;
	}

	/** Runs the job in the given session and restores the thread's session afterwards. */
	public static <T, E1 extends Throwable, E2 extends Throwable> T inContext(SubSessionContext session,
			ComputationEx2<T, E1, E2> job) throws E1, E2 {
		SubSessionContext before = setSubSession(session);
		try {
			return job.run();
		} finally {
			setSubSession(before);
		}
	}

	/** Runs the job as a system interaction: with the system flag and without a session. */
	public static <T, E1 extends Throwable, E2 extends Throwable> T inSystemInteraction(Class<?> caller,
			ComputationEx2<T, E1, E2> job) throws E1, E2 {
		boolean system = ThreadContext.SYSTEM.get();
		SubSessionContext before = setSubSession(null);
		ThreadContext.SYSTEM.set(Boolean.TRUE);
		try {
			return job.run();
		} finally {
			ThreadContext.SYSTEM.set(system);
			setSubSession(before);
		}
	}

	/** Runs the job as a system interaction. */
	public static void inSystemInteraction(Class<?> caller, InContext job) {
		inSystemInteraction(caller, (ComputationEx2<Void, RuntimeException, RuntimeException>) () -> {
			job.inContext();
			return null;
		});
	}
}
