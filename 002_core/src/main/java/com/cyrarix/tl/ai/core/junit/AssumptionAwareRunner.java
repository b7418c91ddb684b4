/*
 * Runs a JUnit 3 test under JUnit 4. The constructor resolves the test once, through a public
 * static `suite()` returning a `Test` or else a `TestSuite` of the class, and takes the
 * description tree from `JUnit38ClassRunner`. `run` then feeds a fresh `TestResult` whose listener
 * passes each start, error, failure and end to the `RunNotifier`. Errors that are
 * `AssumptionViolatedException` become assumption failures rather than test failures.
 */
package com.cyrarix.tl.ai.core.junit;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestListener;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.AssumptionViolatedException;
import org.junit.internal.runners.JUnit38ClassRunner;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;

/**
 * Runs a JUnit 3 test class - through its {@code static suite()} where it has one - under JUnit 4,
 * and reports a test that throws an {@link AssumptionViolatedException} as skipped, not as failed.
 */
public class AssumptionAwareRunner extends Runner {

	private final Test _test;

	private final Description _description;

	/**
	 * Creates an {@link AssumptionAwareRunner} for the given test class.
	 */
	public AssumptionAwareRunner(Class<?> testClass) throws Exception {
		_test = testOf(testClass);
		_description = new JUnit38ClassRunner(_test).getDescription();
	}

	private static Test testOf(Class<?> testClass) throws Exception {
		try {
			// `getMethod` finds only public methods, inherited ones included. A missing one throws
			// `NoSuchMethodException`, caught below. A `suite()` that is not static or returns no
			// `Test` also falls through to the plain suite.
			Method suite = testClass.getMethod("suite");
			if (Modifier.isStatic(suite.getModifiers()) && Test.class.isAssignableFrom(suite.getReturnType())) {
				return (Test) suite.invoke(null);
			}
		} catch (NoSuchMethodException ex) {
			// A plain test case: all its test methods.
		}
		// `asSubclass` throws `ClassCastException` here, so a class without a usable `suite()`
		// must extend `TestCase`.
		return new TestSuite(testClass.asSubclass(TestCase.class));
	}

	@Override
	public Description getDescription() {
		return _description;
	}

	@Override
	public void run(RunNotifier notifier) {
		TestResult result = new TestResult();
		result.addListener(new TestListener() {
			@Override
			public void startTest(Test test) {
				notifier.fireTestStarted(describe(test));
			}

			@Override
			public void addError(Test test, Throwable failure) {
				Failure reported = new Failure(describe(test), failure);
				// JUnit 3 sends every throwable other than `AssertionFailedError` to `addError`,
				// so a violated assumption arrives here and not in `addFailure`.
				if (failure instanceof AssumptionViolatedException) {
					notifier.fireTestAssumptionFailed(reported);
				} else {
					notifier.fireTestFailure(reported);
				}
			}

			@Override
			public void addFailure(Test test, AssertionFailedError failure) {
				notifier.fireTestFailure(new Failure(describe(test), failure));
			}

			@Override
			public void endTest(Test test) {
				notifier.fireTestFinished(describe(test));
			}
		});
		_test.run(result);
	}

	private static Description describe(Test test) {
		// A test case is described by its class and method name. Any other `Test`, such as a
		// nested suite, gets a suite description named by its `toString()`.
		if (test instanceof TestCase testCase) {
			return Description.createTestDescription(testCase.getClass(), testCase.getName());
		}
		return Description.createSuiteDescription(test.toString());
	}

}
