/*
 * Stand-in for the host framework's test setup that gives a suite a knowledge base with the root
 * person.
 */
package test.com.top_logic;

import com.cyrarix.knowledge.wrap.person.PersonManager;

import junit.framework.Test;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Runs a suite with a fresh knowledge base, the model and the person manager.
 */
public final class PersonManagerSetup {

	private PersonManagerSetup() {
	}

	/** The test, run with the person manager. */
	public static Test createPersonManagerSetup(Test test) {
		return ServiceTestSetup.createSetup(test, PersonManager.Module.INSTANCE);
	}
}
