/*
 * Tests the graders without any running model. The grade helper parses one tool-sequence element
 * from an attribute string, passes it and a list of bare tool names, standing in for a transcript,
 * to Graders.grade, and checks the resulting Verdict. Further tests check Graders.wasCalled for
 * how tool names match, Graders.render for how values are printed, and
 * EvalRunner.completionVerdict for how a run's ending is judged.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.character.CharacterContents;
import com.cyrarix.tl.ai.core.agent.StopReason;

import java.util.List;

import junit.framework.TestCase;

/**
 * Tests the graders against synthetic transcripts.
 */
public class TestEvalGraders extends TestCase {

	public void testRequiredPresentAndForbiddenAbsent() throws Exception {
		// The expectation uses qualified names ("a.read"), while the transcript holds bare ones
		// ("read"). The grader passes only because it matches a qualified name against a bare
		// call.
		Verdict verdict = grade("required='a.read' forbidden='a.write'", List.of("read", "list"));

		assertTrue(verdict.detail(), verdict.passed());
	}

	public void testMissingRequiredToolIsNamed() throws Exception {
		// The required list is comma-separated with a space. Since only "read" was called,
		// "a.count" is missing.
		Verdict verdict = grade("required='a.read, a.count'", List.of("read"));

		assertFalse(verdict.passed());
		// Not only which scenario failed, but why: the missing call has to be named.
		assertTrue("The detail has to name what was missing: " + verdict.detail(), verdict.detail().contains("count"));
	}

	public void testForbiddenToolIsReported() throws Exception {
		Verdict verdict = grade("required='a.read' forbidden='a.write'", List.of("read", "write"));

		assertFalse(verdict.passed());
		assertTrue("The detail has to name the forbidden call: " + verdict.detail(), verdict.detail().contains("write"));
	}

	public void testMoreCallsThanTheBoundFail() throws Exception {
		// A bound on the number of calls catches a model that reaches the result only after
		// needless reads.
		assertTrue(grade("required='a.present' max-calls='2'", List.of("outlineModel", "present")).passed());

		// The required tool is present, but the third call goes over the limit, and that alone
		// makes the verdict fail.
		Verdict verdict = grade("required='a.present' max-calls='2'", List.of("listInstances", "getInstance", "present"));

		assertFalse(verdict.passed());
		// The detail reaches the CSV, so a sweep can tell how far past its budget a model went.
		assertTrue("The detail has to say how many: " + verdict.detail(), verdict.detail().contains("made 3 tool calls, at most 2"));
	}

	public void testOrderDoesNotMatter() throws Exception {
		// Requiring an order would make the scenario test the model's style rather than the capability.
		assertTrue(grade("required='a.one, a.two'", List.of("two", "one")).passed());
	}

	public void testQualifiedNameMatchesTheBareCall() {
		// The transcript is as the model sent it; the descriptor uses the qualified names of the rest
		// of the system. "Did it write" is not answerable by string equality.
		assertTrue(Graders.wasCalled("script-exec.changeData", List.of("changeData")));
		// A double underscore between the server and tool names is also accepted as a qualified
		// form of the bare name.
		assertTrue(Graders.wasCalled("script-exec__changeData", List.of("changeData")));
		// A name that is already bare matches itself.
		assertTrue(Graders.wasCalled("changeData", List.of("changeData")));
		assertFalse(Graders.wasCalled("script-exec.changeData", List.of("listInstances")));
	}

	public void testExpectationNamingNothingFails() throws Exception {
		// An empty attribute string leaves required, forbidden and max-calls all unset.
		Verdict verdict = grade("", List.of("read"));

		// "A grader that asserts nothing passes" is the cheapest way for the matrix to show green.
		assertFalse(verdict.passed());
		assertTrue(verdict.detail(), verdict.detail().contains("asserts nothing"));
	}

	public void testLabelReachesTheVerdict() throws Exception {
		// The transcript is empty, but the configured label still appears on the verdict.
		assertEquals("read-only", grade("label='read-only' required='a.read'", List.of()).label());
	}

	public void testWholeNumbersRenderWithoutADecimalPoint() {
		// "3" reads better than "3.0".
		assertEquals("4", Graders.render(4.0));
		// An int and the equal double render the same way.
		assertEquals("4", Graders.render(4));
		assertEquals("0", Graders.render(0.0));
		assertEquals("4.5", Graders.render(4.5));
		// A null result must be findable in the data.
		assertEquals("null", Graders.render(null));
		assertEquals("done", Graders.render("done"));
	}

	public void testUnfinishedRunFails() {
		// Only a COMPLETE stop reason together with no error string passes. MAX_TURNS fails, and
		// so does a missing stop reason.
		assertTrue(EvalRunner.completionVerdict(StopReason.COMPLETE, null).passed());
		assertFalse(EvalRunner.completionVerdict(StopReason.MAX_TURNS, null).passed());
		assertFalse(EvalRunner.completionVerdict(null, null).passed());
		Verdict threw = EvalRunner.completionVerdict(StopReason.COMPLETE, "Boom: no provider");
		assertFalse("A run that threw cannot pass, however the data ended up.", threw.passed());
		assertTrue(threw.detail(), threw.detail().contains("Boom"));
	}

	private static Verdict grade(String attributes, List<String> called) throws ConfigurationException {
		// The element name passed here must match the root tag written into the content.
		ToolSequence expectation = TypedConfiguration.parse("tool-sequence", ToolSequence.class,
			CharacterContents.newContent("<tool-sequence " + attributes + "/>"));

		return Graders.grade(expectation, called);
	}
}
