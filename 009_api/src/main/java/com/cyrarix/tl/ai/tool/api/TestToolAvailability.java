package com.cyrarix.tl.ai.tool.api;

import java.util.List;

import junit.framework.TestCase;

/**
 * {@link TestCase} for a tool that cannot do its job right now, as distinct from a tool that
 * failed.
 *
 * <p>
 * The reason a tool is unavailable is a fact about the application, not about the call, and is
 * reported without running the tool.
 * </p>
 */
public class TestToolAvailability extends TestCase {

	/**
	 * A tool available only part of the time.
	 */
	public static class Shower {

		boolean _place;

		int _runs;

		@ToolMethod(description = "Show", mode = ToolMode.READ, unavailable = "noPlace",
			marking = AnswerMarking.NONE)
		public String show(@P("what") String what) {
			_runs++;
			return "shown " + what;
		}

		/**
		 * The reason is a String taking the context; null means available. The wrong shapes below
		 * are rejected when the tool is created.
		 */
		String noPlace(ToolExecutionContext context) {
			return _place ? null : "There is no place to show anything on.";
		}
	}

	/** Available in every application there is. */
	public static class EverywhereShower extends Shower {
		@Override
		String noPlace(ToolExecutionContext context) {
			return null;
		}
	}

	/** A declaration that names a method that is not there. */
	public static class Misspelled {
		@ToolMethod(description = "Show", unavailable = "noplace")
		public String show() {
			return "";
		}

		String noPlace(ToolExecutionContext context) {
			return null;
		}
	}

	/** A check that takes no context. */
	public static class WithoutContext {
		@ToolMethod(description = "Show", unavailable = "noPlace")
		public String show() {
			return "";
		}

		String noPlace() {
			return null;
		}
	}

	/** A check that refuses without saying why. */
	public static class NotAReason {
		@ToolMethod(description = "Show", unavailable = "noPlace")
		public String show() {
			return "";
		}

		boolean noPlace(ToolExecutionContext context) {
			return false;
		}
	}

	/** The method's own words reach the model. */
	public void testTheNamedMethodSaysWhetherTheToolCanAct() {
		Shower shower = new Shower();
		Tool tool = tool(shower);

		// Asking only calls the named method and never runs the tool, so _runs stays 0 below.
		assertEquals("There is no place to show anything on.", tool.unavailableReason(null));

		shower._place = true;
		assertNull(tool.unavailableReason(null));
		assertEquals(0, shower._runs);
	}

	/** A subclass's override of the named method is the one asked. */
	public void testASubclassAnswersForTheBaseClass() {
		// The named method is looked up on the runtime class, so the override's null wins.
		assertNull(tool(new EverywhereShower()).unavailableReason(null));
	}

	/**
	 * A declaration nothing backs must fail where it is written: the alternative is a tool that
	 * says it cannot act whenever it is asked.
	 */
	public void testABrokenDeclarationFailsWhenTheToolIsCreated() {
		assertCreationFails(new Misspelled(), "'noplace'");
		// The name exists, but without the context parameter it does not match.
		assertCreationFails(new WithoutContext(), "'noPlace'");
		assertCreationFails(new NotAReason(), "must return the reason");
	}

	/** Declarations are opt-in. */
	public void testWithoutDeclarationTheToolCanAlwaysAct() {
		Tool tool = AnnotatedTools.from(new AnnotatedToolsTest.GroupedTools()).stream()
			.filter(t -> t.name().equals("unclassified")).findFirst().orElseThrow();

		assertNull(tool.unavailableReason(null));
	}

	private static Tool tool(Object provider) {
		List<Tool> tools = AnnotatedTools.from(provider);
		assertEquals(1, tools.size());
		return tools.get(0);
	}

	private static void assertCreationFails(Object provider, String expected) {
		try {
			AnnotatedTools.from(provider);
			fail("Expected the tool of " + provider.getClass().getSimpleName() + " to be refused.");
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(expected));
		}
	}
}
