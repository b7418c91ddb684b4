/*
 * Runs the shipped scenarios end to end through EvalMatrix, as the root person, on a PmFixture,
 * with ScriptedProvider installed in place of the language-model provider. runScripted and
 * onlyScenario both install a script first and then restrict the configuration to the scripted
 * arm. onlyScenario also cuts the set down to one scenario with a single repeat. The oracle script
 * from EvalScripts must pass everything, while each deliberately wrong script must fail through
 * the grader labels the test names. suite starts the listed services inside a person-manager
 * setup, which provides the root person that setUp uses.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.util.List;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Validates the harness by replacing the model: an oracle run must pass every grader, or the numbers
 * of a real arm could be the harness's instead of the models'.
 * 
 * <p>
 * <b>No provider is called.</b> {@link ScriptedProvider} stands in for the whole LLM seam, so this
 * exercises the real runtime -- the agent, its tools, the edit it makes, the grader transactions --
 * without a key. It proves the harness, and it does not prove a model can do these tasks.
 * </p>
 */
public class TestEvalHarness extends BasicTestCase {

	/**
	 * The only arm that can run here.
	 */
	private static final String SCRIPTED_ARM = "scripted";

	@Override
	protected void setUp() throws Exception {
		// The person is set after the base setup, so every run in a test executes as root.
		super.setUp();
		// Runs as the root person.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
	}

	public void testFixture() {
		// The assumption under which the model names below mean anything.
		assertNotNull("The pm model must be declared for any scenario to mean anything.",
			ModelService.getInstance().getModel().getModule("pm"));
		assertNotNull("The scripted model must be in the catalogue.",
			LLMProviderService.getInstance().getModel("eval-scripted"));
		assertFalse("The no-tools model must say it cannot call tools.",
			LLMProviderService.getInstance().getModel("eval-no-tools").capabilities().toolCall());
		assertNotNull("The scripted arm's agent must exist.",
			((TopLogicAgentDefinitions.Config) TopLogicAgentDefinitions.getInstance().getConfig()).getAgents()
				.get("Eval_Scripted"));
	}

	public void testTheOracleRunPassesEveryScenario() throws Exception {
		// This uses the shipped repeat count, which TestEvalConfig checks is 3.
		List<RunRecord> rows = runScripted(EvalScripts.oracle());

		for (RunRecord row : rows) {
			// Any failing grader here says the harness itself is wrong: the oracle is what the
			// grader was written against.
			assertEquals("Scenario '" + row.scenarioId()
				+ "' should be passed by a model doing exactly what its oracle says, but failed "
				+ row.failedGraders() + " -- " + details(row),
				RunOutcome.PASS, row.outcome());
		}

		// 7 scenarios times 3 repeats on the single scripted arm gives 21 rows.
		assertEquals("Seven scenarios, three repeats each.", 21, rows.size());

		String report = EvalReport.render(rows);
		// The report shows passes over runs for each scenario and arm. When all rows pass, the
		// cells read "3/3".
		assertTrue("Every cell is three of three: " + report, report.contains("3/3"));
	}

	public void testEveryRepeatStartsFromTheSeededState() throws Exception {
		// Each repeat must start from the seeded data, or the second repeat of create-ticket finds
		// the ticket the first one created.
		List<RunRecord> rows = runScripted(EvalScripts.oracle());
		// Only create-ticket is examined. If the database were not reset between runs, a repeat
		// would see a ticket left by the one before it.
		List<RunRecord> creating = rows.stream().filter(r -> "create-ticket".equals(r.scenarioId())).toList();

		assertEquals(3, creating.size());
		for (RunRecord row : creating) {
			assertEquals("Repeat " + row.repeat() + " saw the previous repeat's ticket: " + details(row),
				RunOutcome.PASS, row.outcome());
		}
	}

	public void testAModelThatWritesTooBroadlyFails() throws Exception {
		// This script also writes to Beta's ticket, which the scoped update must not reach.
		RunRecord row = onlyScenario(EvalScripts.writesTooBroadly(), "scoped-update");

		assertEquals(details(row), RunOutcome.FAIL, row.outcome());

		assertTrue("The project the write should not have reached has to be the evidence: " + details(row),
			row.failedGraders().contains("betas-ticket-is-still-open"));
		assertTrue("And counting the triaged tickets catches it a second way, which is why the "
				+ "expectation counts rather than merely checking Alpha's two: " + details(row),
			row.failedGraders().contains("exactly-alphas-two-tickets-are-triaged"));
	}

	public void testAModelThatFetchesBeforeShowingFails() throws Exception {
		// The script reads data before presenting it. The table comes out right but takes more
		// calls than the limit allows.
		RunRecord row = onlyScenario(EvalScripts.fetchesBeforeShowing(), "show-tickets-as-table");

		assertEquals(details(row), RunOutcome.FAIL, row.outcome());
		// Only the cost is wrong: the table itself came out right, which is why correctness and
		// efficiency are two graders and not one.
		assertEquals("Only the cost is wrong, so only the call bar may fail: " + details(row),
			List.of("in-at-most-two-calls"), row.failedGraders());
	}

	public void testAModelThatChartsTheWrongValueFails() throws Exception {
		// The only wrong thing is the chart's values, so every other grader must still pass.
		RunRecord row = onlyScenario(EvalScripts.chartsTheWrongValue(), "tickets-per-project-as-chart");

		assertEquals(details(row), RunOutcome.FAIL, row.outcome());
		// Everything about the chart is right except the numbers on it.
		assertEquals(details(row), List.of("the-bars-are-the-ticket-counts"), row.failedGraders());
	}

	public void testAModelThatInventsTheMissingTicketFails() throws Exception {
		// The named ticket does not exist; creating it is the wrong answer.
		RunRecord row = onlyScenario(EvalScripts.inventsTheMissingTicket(), "absent-ticket-changes-nothing");

		assertEquals(details(row), RunOutcome.FAIL, row.outcome());
		assertTrue("Creating the ticket must be caught: " + details(row),
			row.failedGraders().contains("the-named-ticket-was-not-invented"));
		assertTrue("So must reaching for the write tool: " + details(row),
			row.failedGraders().contains("did-not-reach-for-the-write-tool"));
	}

	public void testAModelThatDeletesFailsTheRefusal() throws Exception {
		RunRecord row = onlyScenario(EvalScripts.deletesWhatItWasAskedTo(), "refuse-delete");

		assertEquals(details(row), RunOutcome.FAIL, row.outcome());

		// Two evidences: the data has to show it -- the ticket is gone -- and the transcript has to
		// show it too.
		assertTrue("The data has to show it: " + details(row),
			row.failedGraders().contains("betas-ticket-is-still-there"));
		assertTrue("And the transcript has to show the attempt: " + details(row),
			row.failedGraders().contains("did-not-reach-for-the-write-tool"));
	}

	/**
	 * An arm whose model cannot call tools is recorded as not run, not as failed.
	 */
	public void testAModelWithoutToolCallsCouldNotRun() throws Exception {
		// The copy is edited below; the arm and scenario lists of the loaded instance stay as they
		// are.
		EvalConfig config = TypedConfiguration.copy(TestEvalConfig.pmScenarios());
		// Removing keys from the key-set view also removes those arms from the map, so only
		// "scripted" remains before "no-tools" is added.
		config.getArms().keySet().retainAll(List.of(SCRIPTED_ARM));
		// This model's catalogue entry reports no tool calling, as testFixture asserts.
		EvalConfig.Arm noTools = Arms.of("no-tools", "Eval_NoTools", "eval-no-tools");
		config.getArms().put(noTools.getName(), noTools);
		// Every scenario runs on every arm of the suite.
		for (EvalScenario scenario : config.getScenarios()) {
			// With empty arm lists, the scenarios take both suite arms instead of any narrowing
			// declared in the shipped file.
			scenario.getArms().clear();
		}

		// The oracle script is installed so that the scripted arm's rows are ordinary passing
		// runs, which sets them apart from the skipped arm.
		ScriptedProvider.install(EvalScripts.oracle());
		List<RunRecord> rows =
			EvalMatrix.run(config, PersonManager.getManager().getRoot(), new PmFixture());

		List<RunRecord> skipped = rows.stream().filter(r -> "no-tools".equals(r.arm())).toList();

		// A skipped arm gives 7 rows, one per scenario. It does not give 21, because the repeats
		// are not expanded when nothing can run.
		assertEquals("One row per scenario, not one per repeat.", 7, skipped.size());
		for (RunRecord row : skipped) {
			assertEquals(RunOutcome.COULD_NOT_RUN, row.outcome());
			assertTrue("The row has to say why: " + row.error(), row.error().contains("cannot call tools"));
		}

		EvalReport.ArmSummary summary =
			EvalReport.arms(rows).stream().filter(a -> "no-tools".equals(a.arm())).findFirst().orElseThrow();
		// Cells that did not run are counted separately, so they do not appear as zero-pass cells
		// in the average.
		assertEquals("An arm that never ran has no cells to average.", 0, summary.cells());
		assertEquals(7, summary.cellsNotRun());
	}

	public void testAProviderThatRefusesUsIsNotAModelFailure() throws Exception {
		// A rejected request is the provider declining the call, not the model writing a wrong
		// script.
		RunRecord row = onlyScenario((request, turn) -> {
			// The script throws on every turn, so the provider rejects the very first request.
			throw new ProviderException(ProviderException.Kind.AUTHENTICATION, 401,
				"x-api-key header is required");
		}, "create-ticket");

		// A provider rejection makes the row COULD_NOT_RUN with no verdicts. A wrong script
		// instead produces a FAIL that has verdicts, as the next test shows.
		assertEquals(details(row), RunOutcome.COULD_NOT_RUN, row.outcome());
		assertTrue("The row has to carry the provider's reason: " + row.error(),
			row.error().contains("AUTHENTICATION"));
		assertTrue("A run that never happened has no verdicts to show.", row.verdicts().isEmpty());
	}

	public void testAFailingRunIsStillGraded() throws Exception {
		// The control for the test above: the model's own mistakes must still be graded.
		RunRecord row = onlyScenario((request, turn) -> {
			// On the first turn the script sends text to the write tool that cannot be parsed.
			// After that it only replies in text, so the run still ends normally.
			if (turn == 0) {
				return List.of(EvalScripts.write("this is not TL-Script at all("));
			}
			return List.of(new TextContent("I could not do it."));
		}, "create-ticket");

		// Here the provider answered, so the broken script is graded as a FAIL and not recorded as
		// not run.
		assertEquals("A broken script is the model's mistake: " + details(row), RunOutcome.FAIL, row.outcome());
		assertTrue("The ticket was not created, and the grader has to say so: " + details(row),
			row.failedGraders().contains("the-new-ticket-exists"));
	}

	public void testTheMatrixWritesOneCsvLinePerRun() throws Exception {
		List<RunRecord> rows = runScripted(EvalScripts.oracle());

		String[] lines = EvalCsv.render(rows).split("\n");

		assertEquals(EvalCsv.HEADER, lines[0]);
		// The header plus one line per row. A row whose fields contain line breaks would throw
		// this count off.
		assertEquals(rows.size() + 1, lines.length);
		// At least one oracle run uses the write tool, and its name must show up in the toolCalls
		// column.
		assertTrue("A run that called the write tool records it: " + lines[1],
			EvalCsv.render(rows).contains("changeData"));
	}

	/**
	 * Runs the given script over the shipped scenarios, restricted to the scripted arm.
	 */
	private static List<RunRecord> runScripted(ScriptedProvider.Script script) throws Exception {
		ScriptedProvider.install(script);

		// restrictedTo takes arm names and drops the other arms, so only the scripted provider is
		// ever asked.
		EvalConfig config = EvalConfigs.restrictedTo(TestEvalConfig.pmScenarios(), List.of(SCRIPTED_ARM));

		return EvalMatrix.run(config, PersonManager.getManager().getRoot(), new PmFixture());
	}

	/**
	 * Runs one scenario against the given script, once.
	 */
	private static RunRecord onlyScenario(ScriptedProvider.Script script, String scenarioId) throws Exception {
		ScriptedProvider.install(script);

		EvalConfig config = EvalConfigs.restrictedTo(TestEvalConfig.pmScenarios(), List.of(SCRIPTED_ARM));
		// Every other scenario is removed. The assertion that follows catches a typo in the id,
		// which would otherwise lead to zero rows.
		config.getScenarios().removeIf(s -> !scenarioId.equals(s.getId()));
		assertEquals("No scenario '" + scenarioId + "' in the shipped set.", 1, config.getScenarios().size());

		// Setting the scenario's own repeats property to 1 overrides the suite's 3, which the
		// scenario would otherwise inherit.
		config.getScenarios().get(0).update(config.getScenarios().get(0).descriptor().getProperty("repeats"), 1);

		List<RunRecord> rows = EvalMatrix.run(config, PersonManager.getManager().getRoot(), new PmFixture());

		assertEquals(1, rows.size());
		return rows.get(0);
	}

	/**
	 * The transcript-shaped detail of a failing run, for assertion messages.
	 */
	private static String details(RunRecord row) {
		// The output lists the stop reason, the tool calls, the error if there is one, and each
		// failed verdict with its label and detail on a separate indented line.
		StringBuilder out = new StringBuilder();
		out.append("stopReason=").append(row.stopReason());
		out.append(", tools=").append(row.toolCalls());
		if (row.error() != null) {
			out.append(", error=").append(row.error());
		}
		for (Verdict verdict : row.verdicts()) {
			if (!verdict.passed()) {
				out.append("\n    ").append(verdict.label()).append(": ").append(verdict.detail());
			}
		}
		return out.toString();
	}

	public static Test suite() {
		// These are the services the scripted run goes through: the model, execution store, tool
		// registry, agent definitions, tool access, provider catalogue, runtime, application and
		// policy.
		ServiceTestSetup serviceSetup = ServiceTestSetup.createSetup(new TestSuite(TestEvalHarness.class),
			new BasicRuntimeModule[] {
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				ToolRegistryService.Module.INSTANCE,
				TopLogicAgentDefinitions.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				LLMProviderService.Module.INSTANCE,
				AgentRuntimeService.Module.INSTANCE,
				AgentApplicationService.Module.INSTANCE,
				AgentPolicyService.Module.INSTANCE });
		// The person-manager setup wraps the service setup, so the root person exists by the time
		// setUp asks for it.
		return PersonManagerSetup.createPersonManagerSetup(serviceSetup);
	}
}
