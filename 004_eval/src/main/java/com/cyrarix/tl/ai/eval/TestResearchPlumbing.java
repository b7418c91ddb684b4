package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.character.CharacterContents;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.tools.web.WebSearchHit;
import com.cyrarix.tl.ai.core.tools.web.WebToolsService;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * {@code EvalRunner} driven end to end against a scripted provider.
 *
 * <p>
 * This test scripts the interplay the observers measure - lead, skill, the spawned worker, its own
 * tool calls, the subagent token sums, the structured judge verdict.
 */
public class TestResearchPlumbing extends BasicTestCase {

	private static final String SCENARIO = "fact-nobel-phd";

	private static final String PAGE = "https://nobel.test/hinton";

	private static final String QUERY = "Geoffrey Hinton PhD university";

	private static final String FACT =
		"Geoffrey Hinton earned his PhD at the University of Edinburgh in 1978.";

	/** The one judge of the plumbing; the test judges the judge with its scripted replies. */
	private static final Judge SCRIPTED_JUDGE = new Judge("eval-scripted", "scripted");

	/** What the scripted lead does beyond the protocol. */
	private enum Slip {

		/** Follows the skill's protocol exactly. */
		NONE,

		/** Reads the page itself instead of delegating the read. */
		READS_ITSELF,

		/** Cites a link no worker read. */
		LINKS_UNREAD_PAGE
	}

	/**
	 * Scripted lead behaviour for the current test; each test that wants a deviation sets it
	 * before calling runScenario, since reply reads it on every lead turn.
	 */
	private Slip _slip = Slip.NONE;

	/** What the scripted judge answers; see {@link #met}. */
	private String _judgeReply;

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// The run and the fixture setup act as the root person, so agents and tools see a
		// logged-in user.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());

		// The web is a static fixture the scripted worker searches and reads.
		FixtureWeb.search(QUERY, new WebSearchHit("Geoffrey Hinton - biography", PAGE, FACT, ""));
		FixtureWeb.page(PAGE, "Geoffrey Hinton - biography",
			"# Geoffrey Hinton\n\n" + FACT + " He was born in 1947, John Hopfield in 1933.");

		// By default the judge finds every criterion met.
		_judgeReply = met(true, true, true);
		// Installed last so the first provider call already sees the default judge reply; tests
		// that change _judgeReply do so before runScenario, and reply reads the field on each
		// call.
		ScriptedProvider.install(this::reply);
	}

	@Override
	protected void tearDown() throws Exception {
		// The fixture web is static, so it is cleared to keep one test's search hits and pages out
		// of the next.
		FixtureWeb.clear();
		super.tearDown();
	}

	// -------------------------------------------------------------------------------------------
	// The run records what it measured - and that the subagent is in the measurement.
	// -------------------------------------------------------------------------------------------

	/** The oracle run passes, and the sub-run is counted. */
	public void testTheOracleRunPasses() throws Exception {
		RunRecord row = runScenario();

		// The verdict list is the failure message, so a failing run shows which check failed.
		assertEquals(row.verdicts().toString(), RunOutcome.PASS, row.outcome());

		assertEquals("judge eval-scripted: 3/3 criteria met",
			verdict(row, "correct").detail());
		// One page read by the worker, on one host, and the report links only that page, so no
		// unread links.
		assertEquals("1 sources from 1 hosts, 0 unread links", verdict(row, "cites-a-read-page").detail());

		// The worker's run is counted in the row's subagent totals.
		assertEquals("The row counts the worker: one run, its search and its read.", 1, row.subagents().runs());
		// Two tool calls: the worker's webSearch on turn 0 and its webFetch on turn 1.
		assertEquals(2, row.subagents().toolCalls());
		assertTrue(row.subagents().inputTokens() > 0);
	}

	// -------------------------------------------------------------------------------------------
	// An arm with an unknown model is rejected.
	// -------------------------------------------------------------------------------------------

	/** A misspelt worker model is rejected before anything runs. */
	public void testAnArmWithAnUnknownWorkerModelIsNotStarted() throws Exception {
		EvalConfig.Arm arm = (EvalConfig.Arm) TypedConfiguration.parse("arm", EvalConfig.Arm.class,
			CharacterContents.newContent(
				"<arm name='mixed' agent='TL_SingleAgent' model='eval-scripted'>"
					+ "<agent-models><agent-model agent='TL_ResearchWorker' model='no-such-model'/>"
					+ "</agent-models></arm>",
				"arm.xml"));

		// Null means the arm is usable; otherwise a human-readable reason naming the unknown model
		// and its agent.
		String reason = EvalRunner.whyUnusable(arm);

		assertNotNull(reason);
		assertTrue(reason, reason.contains("'no-such-model' of agent 'TL_ResearchWorker'"));
		assertNull("The same arm with a known worker model runs.",
			EvalRunner.whyUnusable(Arms.of("plain", "TL_SingleAgent", "eval-scripted")));
	}

	// -------------------------------------------------------------------------------------------
	// Research shape: the protocol is checked, not just the answer.
	// -------------------------------------------------------------------------------------------

	/** A lead that reads a page itself fails the research shape. */
	public void testALeadThatReadsFails() throws Exception {
		_slip = Slip.READS_ITSELF;

		RunRecord row = runScenario();

		assertEquals(RunOutcome.FAIL, row.outcome());
		Verdict shape = verdict(row, "research-shape");
		assertFalse(shape.passed());
		// webFetch is forbidden to the lead because reading belongs to the worker; the detail
		// lists the offending tool names.
		assertTrue(shape.detail(), shape.detail().contains("called the forbidden [webFetch]"));
	}

	/** A link to a page no worker read is flagged. */
	public void testALinkToAnUnreadPageFails() throws Exception {
		_slip = Slip.LINKS_UNREAD_PAGE;

		RunRecord row = runScenario();

		Verdict citations = verdict(row, "cites-a-read-page");
		assertFalse(citations.passed());
		assertTrue(citations.detail(), citations.detail().contains("https://invented.test/cv"));
	}

	// -------------------------------------------------------------------------------------------
	// The judge: a verdict is computed, and an unreadable one fails the row.
	// -------------------------------------------------------------------------------------------

	/** The rubric's verdict is what passes the row. */
	public void testAnUnmetCriterionFails() throws Exception {
		_judgeReply = met(true, true, false);

		Verdict judge = verdict(runScenario(), "correct");

		assertFalse(judge.passed());
		// With met(true, true, false) the third criterion fails, and the detail quotes its text
		// from the scenario rubric.
		assertTrue(judge.detail(), judge.detail().contains("2/3 criteria met; not met: Names the year 1978."));
	}

	/** A judge whose reply is not the contract fails the row - a broken grader must never pass one. */
	public void testAnUnreadableJudgeFails() throws Exception {
		// Plain prose instead of the JSON shape built by met, to check that an unparseable reply
		// fails rather than passes.
		_judgeReply = "All criteria are met.";

		Verdict judge = verdict(runScenario(), "correct");

		assertFalse(judge.passed());
		assertTrue(judge.detail(), judge.detail().contains("not the expected JSON"));
	}

	// -------------------------------------------------------------------------------------------
	// The run itself - one run, one arm.
	// -------------------------------------------------------------------------------------------

	private RunRecord runScenario() throws Exception {
		// The scenario is picked by id from the shared research scenarios; orElseThrow fails the
		// test if the id is not defined there.
		EvalScenario scenario = TestResearchEval.researchScenarios().getScenarios().stream()
			.filter(s -> SCENARIO.equals(s.getId()))
			.findFirst()
			.orElseThrow();

		Person root = PersonManager.getManager().getRoot();
		// One repetition with the scripted model; the lead then loads the research skill and
		// spawns the worker.
		return EvalRunner.run(scenario, Arms.of("scripted", "TL_SingleAgent", "eval-scripted"), 1, root,
			SCRIPTED_JUDGE);
	}

	/**
	 * The scripted provider for lead, worker and judge, routed by the system prompt.
	 */
	private List<ContentPart> reply(ProviderRequest request, int turn) {
		// valueOf turns a missing system prompt into "null", so the checks below never see null.
		String prompt = String.valueOf(request.systemPrompt());
		// The judge is recognised first; any prompt that is neither judge nor worker is treated as
		// the lead.
		if (prompt.contains("You grade the answer of a research assistant")) {
			return List.of(new TextContent(_judgeReply));
		}
		if (prompt.startsWith("You are a research worker.")) {
			// turn counts the calls within one agent's run, so the worker's turns start at 0
			// independently of the lead's.
			switch (turn) {
				case 0:
					return List.of(call("webSearch", "{\"query\": \"" + QUERY + "\"}"));
				case 1:
					return List.of(call("webFetch", "{\"url\": \"" + PAGE + "\"}"));
				default:
					// Final worker answer in Answer, Findings, Conflicts-and-gaps sections, citing
					// the page it fetched so the citation check can match it.
					return List.of(new TextContent("## Answer\n" + FACT + "\n\n"
						+ "## Findings\n" + "- " + FACT + " - [Geoffrey Hinton - biography](" + PAGE + ")\n\n"
						+ "## Conflicts and gaps\n- None."));
			}
		}
		List<ContentPart> lead = new ArrayList<>();
		switch (turn) {
			case 0:
				// The lead must load the deep-research skill before spawn_subagent is used on the
				// next turn.
				lead.add(call("loadSkill", "{\"skillId\": \"TL_deepResearch\"}"));
				if (_slip == Slip.READS_ITSELF) {
					// Loads the web tools so the lead can read a page itself.
					lead.add(call("loadSkill", "{\"skillId\": \"TL_webAccess\"}"));
				}
				return lead;
			case 1:
				if (_slip == Slip.READS_ITSELF) {
					lead.add(call("webFetch", "{\"url\": \"" + PAGE + "\"}"));
				}
				lead.add(call("spawn_subagent",
					"{\"agent\": \"TL_ResearchWorker\", "
						+ "\"task\": \"Sub-question: Where and when did the younger 2024 physics laureate "
						+ "earn his PhD?\"}"));
				return lead;
			case 2:
				// The barrier: the lead blocks until the worker finishes, up to 120000 ms.
				return List.of(call("wait_for_subagent", "{\"timeoutMs\": 120000}"));
			default:
				String report = "# The younger laureate's doctorate\n\n"
					+ "The younger laureate, Geoffrey Hinton, [earned his PhD at the University of "
					+ "Edinburgh in 1978](" + PAGE + ").";
				if (_slip == Slip.LINKS_UNREAD_PAGE) {
					// A link to a host no worker fetched, which the citation check must flag.
					report += " See also [his CV](https://invented.test/cv).";
				}
				return List.of(new TextContent(report));
		}
	}

	/** The judge's answer for the given per-criterion verdicts, in the contract's shape. */
	private static String met(boolean... met) {
		// Example: met(true, false) gives {"criteria": [{"met": true, "reason": "r0"}, {"met":
		// false, "reason": "r1"}]}.
		StringBuilder result = new StringBuilder("{\"criteria\": [");
		for (int n = 0; n < met.length; n++) {
			result.append(n == 0 ? "" : ", ")
				.append("{\"met\": ").append(met[n]).append(", \"reason\": \"r").append(n).append("\"}");
		}
		return result.append("]}").toString();
	}

	private static Verdict verdict(RunRecord row, String label) {
		return row.verdicts().stream()
			.filter(v -> label.equals(v.label()))
			.findFirst()
			.orElseThrow(() -> new AssertionError("No verdict '" + label + "' in " + row.verdicts()));
	}

	private static ToolCall call(String tool, String arguments) {
		// A random id per call keeps tool-call ids unique across turns and agents.
		return new ToolCall("call-" + UUID.randomUUID(), tool, arguments);
	}

	/** The services the scripted run needs. */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestResearchPlumbing.class),
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				ToolRegistryService.Module.INSTANCE,
				TopLogicAgentDefinitions.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				WebToolsService.Module.INSTANCE,
				LLMProviderService.Module.INSTANCE,
				AgentRuntimeService.Module.INSTANCE,
				AgentApplicationService.Module.INSTANCE,
				AgentPolicyService.Module.INSTANCE));
	}
}
