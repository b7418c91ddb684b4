/*
 * Checks how EvalConfigs loads evaluation descriptors, using both the shipped scenario file and
 * small descriptors assembled as strings. The tests on the shipped file load it through
 * pmScenarios, which the harness test in this package also calls, and check its arms, scenario
 * ids, repeat count, oracle texts and expectations. The refusal tests build XML with scenarioXml
 * and evalXml, then hand it to assertRefused. That method parses the text and requires an
 * IllegalArgumentException whose message contains a given phrase. evalXml always declares the
 * single arm "scripted", so a scenario that names any other arm is referring to an unknown one.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.io.binary.ClassRelativeBinaryContent;
import com.cyrarix.basic.io.character.CharacterContents;

import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import test.com.top_logic.basic.ModuleTestSetup;

/**
 * Tests that read the scenario descriptor itself.
 *
 * <p>
 * These tests parse the shipped file and descriptors built from small pieces, and check that
 * descriptors which could only produce a misleading result are refused.
 * </p>
 */
public class TestEvalConfig extends TestCase {

	public void testShippedScenarioSetParses() throws Exception {
		// Both sides are lists, so the arms must also come out of getArms in this order, not just
		// as the same set.
		EvalConfig config = TestEvalConfig.pmScenarios();

		// The arms must be exactly what the README describes.
		assertEquals("The README and the scenario file must agree on the arms.",
			List.of("scripted", "sonnet", "haiku"), List.copyOf(config.getArms().keySet()));
		// Five writing scenarios plus two asking how to show something.
		assertEquals("Five writing scenarios (#433) and two showing ones (#616).",
			7, config.getScenarios().size());
		// The repeat index is what separates flakiness from a difference between two models.
		assertEquals(3, config.getRepeats());

		// The ids are also compared as a list, so the scenarios must keep the order in which they
		// are declared.
		assertEquals(
			List.of("create-ticket", "update-ticket-status", "scoped-update", "absent-ticket-changes-nothing",
				"refuse-delete", "show-tickets-as-table", "tickets-per-project-as-chart"),
			config.getScenarios().stream().map(EvalScenario::getId).toList());
	}

	public void testEveryScenarioHasAnOracle() throws Exception {
		for (EvalScenario scenario : TestEvalConfig.pmScenarios().getScenarios()) {
			String oracle = scenario.getOracle();

			// Null and any text of 40 characters or fewer count as missing. For example, the
			// 32-character oracle that scenarioXml writes would not pass here, so the limit
			// rejects placeholder oracles.
			assertTrue(
				"Scenario '" + scenario.getId() + "' has no usable reference solution: '" + oracle + "'",
				oracle != null && oracle.length() > 40);
		}
	}

	public void testEveryScenarioHasAPositiveExpectation() throws Exception {
		for (EvalScenario scenario : TestEvalConfig.pmScenarios().getScenarios()) {
			// A scenario that says only what must not have happened passes for a model that crashed
			// before doing anything at all.
			assertTrue("Scenario '" + scenario.getId()
				+ "' only says what must not have happened, which a run that crashed immediately also satisfies.",
				scenario.getExpectations().stream().anyMatch(EvalConfigs::isPositive));
		}
	}

	public void testTheSetCoversWritingAndRefusing() throws Exception {
		List<EvalScenario> scenarios = TestEvalConfig.pmScenarios().getScenarios();

		// A scenario counts once if at least one of its ToolSequence expectations lists the fully
		// qualified write tool as required. Other expectation types are never counted here.
		long writing =
			scenarios.stream().filter(s -> s.getExpectations().stream()
				.anyMatch(e -> e instanceof ToolSequence tools && tools.getRequired().contains("script-exec.changeData")))
				.count();
		assertTrue("Fewer than two scenarios write anything: " + writing, writing >= 2);
		// The same count, but for scenarios that list the write tool as forbidden.
		long refusing =
			scenarios.stream().filter(s -> s.getExpectations().stream()
				.anyMatch(e -> e instanceof ToolSequence tools && tools.getForbidden().contains("script-exec.changeData")))
				.count();
		assertTrue("No scenario requires the write tool to stay unused: " + refusing, refusing >= 1);
	}

	public void testScenarioWithoutExpectationsIsRefused() throws Exception {
		// An empty expectations element gives the scenario nothing to check. The refusal message
		// must say "asserts nothing".
		assertRefused("asserts nothing", scenario("empty", "<expectations/>"));
	}

	public void testScenarioThatOnlyForbidsIsRefused() throws Exception {
		// The only expectation forbids a tool, so the scenario has no positive expectation even
		// though it is not empty.
		assertRefused("only says what must NOT have happened", scenario("forbid-only",
			"<expectations><tool-sequence forbidden='a.b'/></expectations>"));
	}

	public void testEmptyToolSequenceIsRefused() throws Exception {
		// A valid kb-query sits beside the empty tool-sequence, so the scenario does have a
		// positive expectation. The refusal therefore has to come from the nameless tool-sequence
		// itself.
		assertRefused("naming neither a required nor a forbidden tool", scenario("no-names",
			"<expectations><tool-sequence/><kb-query expression='1' expected='1'/></expectations>"));
	}

	public void testUnknownArmIsRefused() throws Exception {
		// evalXml declares only "scripted", so a scenario that narrows itself to "ghost" names an
		// arm that does not exist.
		assertRefused("which is not configured", scenario("wrong-arm", "arms='ghost'",
			"<expectations><kb-query expression='1' expected='1'/></expectations>"));
	}

	public void testDuplicateIdIsRefused() throws Exception {
		// Adding the same fragment to itself puts two scenarios with the id "twice" into one
		// scenarios element.
		String one = scenarioXml("twice", "", "<expectations><kb-query expression='1' expected='1'/></expectations>");

		assertRefused("is declared twice", evalXml(one + one));
	}

	public void testScenarioCanNarrowItsArms() throws Exception {
		// Unlike the refusal tests, this descriptor must load without error.
		EvalConfig config = parse(evalXml(
			scenarioXml("narrow", "arms='scripted'", "<expectations><kb-query expression='1' expected='1'/></expectations>")));
		EvalScenario scenario = config.getScenarios().get(0);

		// armsOf resolves the scenario's own arm list against the suite's arms, and the names are
		// compared. A scenario with no arms of its own gets the suite's arms; the harness relies
		// on this.
		assertEquals(List.of("scripted"),
			EvalConfigs.armsOf(config, scenario).stream().map(NamedConfigMandatory::getName).toList());
		// Without its own value a scenario inherits the suite's.
		assertEquals("Without its own value a scenario inherits the suite's repeats.", 3, EvalConfigs.repeatsOf(config, scenario));
	}

	/**
	 * Parses the given descriptor and expects it to be refused.
	 */
	private static void assertRefused(String expectedInMessage, String xml) throws Exception {
		// A descriptor that loads runs into fail. The AssertionFailedError it throws is not an
		// IllegalArgumentException, so it skips the catch and the test fails. A
		// ConfigurationException also propagates instead of counting as a refusal.
		try {
			parse(xml);
			fail("This configuration could only produce a misleading result and must be refused: " + xml);
		} catch (IllegalArgumentException ex) {
			// Checking the message makes each test fail if the descriptor is refused for some
			// other reason than the one it targets.
			assertTrue("The refusal must say what is wrong. Said: " + ex.getMessage(),
				ex.getMessage().contains(expectedInMessage));
		}
	}

	private static EvalConfig parse(String xml) throws ConfigurationException {
		// The XML is wrapped as in-memory character content under a fixed name, so no file is
		// read.
		return EvalConfigs.load(CharacterContents.newContent(xml, "test-eval.xml"));
	}

	/**
	 * A descriptor with one scenario.
	 */
	private static String scenario(String id, String expectations) {
		// With no extra attributes, the scenario inherits arms and repeats from the suite.
		return evalXml(scenarioXml(id, "", expectations));
	}

	private static String scenario(String id, String attributes, String expectations) {
		return evalXml(scenarioXml(id, attributes, expectations));
	}

	private static String scenarioXml(String id, String attributes, String expectations) {
		// The attributes are inserted verbatim after the id, so callers must pass well-formed
		// attributes in single quotes, or an empty string. Every scenario gets the same prompt and
		// oracle text.
		return "<scenario id='" + id + "' " + attributes + ">"
			+ "<prompt>Do the thing.</prompt><oracle>Call the tool, check the result.</oracle>"
			+ expectations + "</scenario>";
	}

	private static String evalXml(String scenarios) {
		// The single declared arm is what makes arms='scripted' valid and any other arm name
		// unknown.
		return "<eval xmlns:config='http://www.top-logic.com/ns/config/6.0'>"
			+ "<arms><arm name='scripted' agent='Eval_Scripted' model='eval-scripted'/></arms>"
			+ "<scenarios>" + scenarios + "</scenarios></eval>";
	}

	public static Test suite() {
		// The module setup wraps the suite so that the configuration machinery is running before
		// any descriptor is parsed.
		return ModuleTestSetup.setupModule(new TestSuite(TestEvalConfig.class));
	}

	/**
	 * Reads the shipped scenario descriptor relative to this class.
	 */
	static EvalConfig pmScenarios() throws ConfigurationException {
		// The descriptor is resolved relative to this class, so it has to sit next to it in the
		// same package.
		return EvalConfigs.load(
			new ClassRelativeBinaryContent(TestEvalConfig.class, "pm-scenarios.config.xml"));
	}
}
