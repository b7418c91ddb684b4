/*
 * Stand-in for the host framework's session context: the session of a thread with its person.
 */
package com.cyrarix.util;

import com.cyrarix.basic.SubSessionContext;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;

/**
 * The session bound to the current thread, holding the person it acts for.
 */
public class TLContext extends SubSessionContext {

	private Person _person;

	/** Creates a session acting for the given person (may be null). */
	public TLContext(Person person) {
		_person = person;
	}

	/** The session of the current thread, or null. */
	public static TLContext getContext() {
		return ThreadContextManager.getSubSession() instanceof TLContext context ? context : null;
	}

	/** The person of the current thread's session, or null. */
	public static Person currentUser() {
		TLContext context = getContext();
		return context == null ? null : context.getPerson();
	}

	/** The person this session acts for. */
	public Person getPerson() {
		return _person;
	}

	/** Sets the person this session acts for. */
	public void setPerson(Person person) {
		_person = person;
	}
}
