/*
 * Stand-in for the host framework's base class of tests.
 */
package test.com.top_logic.basic;

import junit.framework.TestCase;

/**
 * A JUnit 3 test case.
 */
public abstract class BasicTestCase extends TestCase {

	/** Creates an unnamed test case. */
	public BasicTestCase() {
	}

	/** Creates the test case of the given test method. */
	public BasicTestCase(String name) {
		super(name);
	}

	/** Runs the test as {@link TestCase#runBare()} does, without what a subclass adds around it. */
	protected final void superRunBare() throws Throwable {
		super.runBare();
	}
}
