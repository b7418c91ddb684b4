package com.cyrarix.tl.ai.tool.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * {@link TestCase} for declaring that a tool accepts a dry run, and that the application can
 * refuse a call it would otherwise have run.
 *
 * <p>
 * A dry run is declared by naming the tool's boolean flag parameter; a check is declared by
 * naming a method that returns the reason for refusing a call, or {@code null}.
 * </p>
 */
public class TestDryRunAndCheck extends TestCase {

	/**
	 * A tool with a dry-run flag and a check.
	 */
	public static class Writer {

		/**
		 * Counts real runs, so a test can prove that a refusal never reached the method.
		 */
		int _runs;

		@ToolMethod(description = "Write", mode = ToolMode.DATA_WRITE,
			dryRun = "dryRun", check = "refuse", marking = AnswerMarking.NONE)
		public String write(@P("what") String what, @P(value = "dry run", required = false) Boolean dryRun,
				@P(value = "how often", required = false) Integer times) {
			_runs++;
			// Only Boolean.TRUE counts as a dry run here; the classification test checks that the
			// framework's coercion of the flag agrees with this.
			return Boolean.TRUE.equals(dryRun) ? "would write " + what : "wrote " + what;
		}

		/**
		 * The check takes the same parameters as the tool, in the same order; OtherParameters
		 * shows that a different list is rejected.
		 */
		String refuse(String what, Boolean dryRun, Integer times) {
			return "nothing".equals(what) ? "There is nothing to write." : null;
		}
	}

	/** A dry-run flag that no parameter carries. */
	public static class Misspelled {
		@ToolMethod(description = "Write", mode = ToolMode.DATA_WRITE, dryRun = "dryrun")
		public String write(@P("dry run") Boolean dryRun) {
			return "";
		}
	}

	/** A dry-run parameter that is not a {@link Boolean}. */
	public static class NotABoolean {
		@ToolMethod(description = "Write", mode = ToolMode.DATA_WRITE, dryRun = "dryRun")
		public String write(@P("dry run") String dryRun) {
			return "";
		}
	}

	/** A check whose parameters differ from the tool's. */
	public static class OtherParameters {
		@ToolMethod(description = "Write", mode = ToolMode.DATA_WRITE, check = "refuse")
		public String write(@P("what") String what) {
			return "";
		}

		String refuse(Object what) {
			return null;
		}
	}

	/**
	 * A dry run changes nothing, so a call with the flag set counts as a read.
	 */
	public void testADryRunCallIsARead() {
		Tool tool = tool(new Writer());

		assertEquals(ToolMode.READ, tool.mode(args("what", "x", "dryRun", true)));
		assertEquals(ToolMode.DATA_WRITE, tool.mode(args("what", "x", "dryRun", false)));
		assertEquals(ToolMode.DATA_WRITE, tool.mode(args("what", "x")));
		// With no arguments the flag cannot be set, so the declared mode applies.
		assertEquals(ToolMode.DATA_WRITE, tool.mode(null));
		assertEquals(ToolMode.DATA_WRITE, tool.mode());
	}

	/**
	 * A call is classified as a dry run exactly when the method runs it as one.
	 */
	public void testTheClassificationAgreesWithTheMethod() {
		Writer writer = new Writer();
		Tool tool = tool(writer);

		// These mix strings, an empty string and Booleans; whatever each one coerces to, the
		// classification and the execution must agree.
		for (Object flag : List.of("true", "TRUE", Boolean.TRUE, "yes", "", Boolean.FALSE)) {
			Map<String, Object> call = args("what", "x", "dryRun", flag);

			boolean classifiedDry = tool.mode(call) == ToolMode.READ;
			boolean ranDry = tool.execute(call, null).text().startsWith("would");

			assertEquals("Flag '" + flag + "'", classifiedDry, ranDry);
		}
	}

	/**
	 * A misspelled or mistyped flag must fail when the tool is created, not quietly turn every
	 * dry run into the real thing.
	 */
	public void testABrokenDryRunDeclarationFailsWhenTheToolIsCreated() {
		assertCreationFails(new Misspelled(), "'dryrun'");
		assertCreationFails(new NotABoolean(), "not a boolean");
	}

	/**
	 * A call the application refuses never reaches the tool, so it cannot have run.
	 */
	public void testTheCheckRefusesBeforeTheMethodRuns() {
		Writer writer = new Writer();
		Tool tool = tool(writer);

		// refusal runs only the check, so _runs stays at 0 below.
		assertEquals("There is nothing to write.", tool.refusal(args("what", "nothing"), null));
		assertNull(tool.refusal(args("what", "x"), null));
		assertEquals(0, writer._runs);
	}

	/**
	 * An argument that cannot be coerced is refused, naming the parameter.
	 */
	public void testAnArgumentThatDoesNotCoerceIsRefused() {
		Tool tool = tool(new Writer());

		// "often" cannot become an Integer, and the refusal names the parameter that failed.
		String refusal = tool.refusal(args("what", "x", "times", "often"), null);

		assertNotNull(refusal);
		assertTrue(refusal, refusal.contains("'times'"));
	}

	/**
	 * A check must take the tool's own parameters.
	 */
	public void testACheckWithOtherParametersFailsWhenTheToolIsCreated() {
		assertCreationFails(new OtherParameters(), "'refuse'");
	}

	/**
	 * Declarations are opt-in: a tool that names no dry-run parameter has none to read, whatever
	 * arguments it is called with.
	 */
	public void testWithoutDeclarationsEveryCallIsTheTool() {
		Tool tool = AnnotatedTools.from(new AnnotatedToolsTest.GroupedTools()).stream()
			.filter(t -> t.name().equals("unclassified")).findFirst().orElseThrow();

		// Without a dryRun declaration a "dryRun" argument is ignored, and the tool keeps its
		// default mode.
		assertEquals(ToolMode.STRUCTURAL, tool.mode(args("dryRun", true)));
		assertNull(tool.refusal(args(), null));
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

	/**
	 * Keys and values alternate, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> args(Object... keysAndValues) {
		Map<String, Object> result = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			result.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return result;
	}
}
