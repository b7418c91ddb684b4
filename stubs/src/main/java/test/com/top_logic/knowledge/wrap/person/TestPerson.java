/*
 * Stand-in for the host framework's creation of persons in tests.
 */
package test.com.top_logic.knowledge.wrap.person;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;

/**
 * Creates persons for tests.
 */
public final class TestPerson {

	private TestPerson() {
	}

	/** Creates and commits a person of the given name. */
	public static Person createPerson(String name) {
		return PersonManager.getManager().createPerson(name);
	}
}
