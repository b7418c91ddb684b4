/*
 * Drives one research run the way a scheduled task would and checks where its results end up. Each
 * test starts AIScriptFunctions.research inside a system interaction, then polls the execution
 * store until the root execution behind the returned handle has ended. The model is replaced by
 * reply(), a scripted provider that plays both the lead and the worker turn by turn, and
 * FixtureWeb serves the one search hit and page that the script asks for. The lead prompts and the
 * call counter are static, are shared with the provider and are reset in setUp(); the subagent
 * registries that finished runs leave are removed in tearDown().
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.sched.SchedulerService;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistries;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.ExecutionRecorder;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.ResearchRun;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.limits.RunLimitSettings;
import com.cyrarix.tl.ai.core.limits.RunLimitsConfig;
import com.cyrarix.tl.ai.core.memory.SummarizingStrategy;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.research.ResearchRuns;
import com.cyrarix.tl.ai.core.scripting.AIScriptFunctions;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.tools.web.WebSearchHit;
import com.cyrarix.tl.ai.core.tools.web.WebToolsService;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.model.ModelService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * A research run that nobody is watching.
 *
 * <p>The run is started the way a scheduled task starts it: in a system context, with the owner
 * named and nobody logged in. The report is written onto that owner's chats so that it appears in
 * their chat list.</p>
 */
@SuppressWarnings("javadoc")
public class TestHeadlessResearch extends BasicTestCase {

	/**
	 * The agent name the lead's spawn_subagent call asks for.
	 */
	private static final String WORKER = "TL_ResearchWorker";

	private static final String QUESTION =
		"Which heat pump subsidy does Austria pay in 2026?";

	/**
	 * This one address is registered as a search hit and as a page in setUp(), fetched by the
	 * worker, and linked in the report. All of these must keep matching for the footnote and
	 * source assertions to hold.
	 */
	private static final String URL = "https://kesseltausch.at.test/heat-pumps";

	private static final String FACT =
		"Austria pays up to 7500 euros for a heat pump.";

	/**
	 * The query registered with FixtureWeb and the query the worker sends are both built from
	 * this, so they cannot drift apart.
	 */
	private static final String QUERY = "heat pump subsidy Austria 2026";

	/** The report the worker's finding is cited in. */
	private static final String REPORT =
		"# Austria\n" + "[" + FACT + "](" + URL + ")\n";

	/** How long a run may take before the test gives up on it. */
	private static final long TIMEOUT_MILLIS = 60_000;

	/** The first message the lead received, once per run. */
	private static final List<String> LEAD_PROMPTS = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Counts every provider call, lead and worker alike. It is atomic, like the synchronized list
	 * above, because the provider writes it during the run and the test reads it afterwards.
	 */
	private static final AtomicInteger CALLS = new AtomicInteger();

	/**
	 * Static, so account names stay unique across test methods that share one person setup:
	 * headless-research-1, then headless-research-2.
	 */
	private static int _accounts;

	/** Subagent registry keys of the finished runs, removed after each test. */
	private final List<String> _registryKeys = new ArrayList<>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// Both are static and outlive a single test, so each test starts from an empty prompt list
		// and a zero count.
		LEAD_PROMPTS.clear();
		CALLS.set(0);

		// The worker has to find something, so the result exists before anything is read.
		FixtureWeb.search(QUERY, new WebSearchHit("Austria subsidy page", URL,
			"Austria pays up to 7500 euros for a heat pump.", ""));
		FixtureWeb.page(URL, "Austria subsidy page",
			"# Subsidies\n\n" + FACT);

		// From here on every model call in the test is answered by reply(), for the lead and the
		// worker alike.
		ScriptedProvider.install(TestHeadlessResearch::reply);
	}

	@Override
	protected void tearDown() throws Exception {
		FixtureWeb.clear();
		// awaitEnd() collected these keys, one per finished run; each run's conversation registry
		// is dropped here.
		for (String key : _registryKeys) {
			SubagentRegistries.remove(key);
		}
		super.tearDown();
	}

	/**
	 * The whole point of a scheduled run: it is started with nobody logged in, and the report lands
	 * on the chats of the person it is for.
	 */
	public void testAScheduledResearchWritesTheReportIntoTheOwnersChats() throws Exception {
		Person root = PersonManager.getManager().getRoot();

		// Effort quick is what the lead's brief and the kept run's effort classifier are checked
		// against below. The owner is passed by name because no person is logged in to take it
		// from.
		String handle = startInSystemContext(QUESTION, "quick", root.getName());
		AgentExecution run = awaitEnd(handle);

		AgentSession session = run.getSession();

		// The chat belongs to the person it is for, as a chat (so that it shows up in their chat
		// list) even though it was started without a single request behind it.
		assertEquals(root, session.getOwner());
		assertEquals("A chat, so that it appears in the owner's chat list.",
			TlAiExecutionFactory.getCHATSessionKindClassifier(), session.getKind());
		assertTrue(session.getTitle(), session.getTitle().contains("Which heat pump subsidy"));
		// Status is compared by name, with the run's error message as the failure text, so a
		// failed run shows why it failed.
		assertEquals(run.getErrorMessage(), AgentExecutionStore.ExecutionStatus.COMPLETE.name(),
			run.getStatus().getName());

		// The brief the lead is acting on names the skill and the effort.
		assertEquals(1, LEAD_PROMPTS.size());
		assertTrue("The lead is told the skill and the effort: " + LEAD_PROMPTS,
			LEAD_PROMPTS.get(0).contains("TL_deepResearch")
				&& LEAD_PROMPTS.get(0).contains("Effort: quick"));
		assertTrue("The lead is told that nobody can answer: " + LEAD_PROMPTS,
			LEAD_PROMPTS.get(0).contains("nobody can answer"));

		// The report is the run's answer.
		String report = run.getResponse();
		assertTrue("The report is the run's answer: " + report, report.startsWith("# Austria"));

		// The link the lead wrote became a footnote, and the footnote names the page.
		assertTrue("The link to the page the worker read becomes a footnote: " + report,
			report.contains(FACT + "[1]"));
		// The transcript is checked as raw text: the citations array must open with index 1, and
		// the page address must appear somewhere in it.
		assertTrue("The footnote names the page, for the chat to show.",
			run.getTranscript().contains("\"citations\":[{\"index\":1")
				&& run.getTranscript().contains(URL));

		// The kept turn names the page the worker read as a source of the run.
		assertTrue(run.getTranscript(), run.getTranscript().contains("\"sources\":[{\"kind\":\"web\",\"id\":\"" + URL));

		// The question is on record in the chat.
		assertTrue("The question is on record in the chat.",
			run.getTranscript().contains("Which heat pump"));

		// The answer behind the handle is the report.
		assertEquals("The report is what the handle answers.", report,
			AIScriptFunctions.agentRunResult(handle));

		// And the report is kept, on the person it is for.
		ResearchRun kept = keptRun(QUESTION);
		assertEquals("The run is kept for the owner, not for the system context it was started in.",
			root, kept.getOwner());
		assertEquals(TlAiExecutionFactory.getQUICKResearchEffortClassifier(), kept.getEffort());

		// The kept source is the page the report cites.
		ResearchSource cited = kept.getSources().get(0);
		assertEquals("The page the report cites comes first, with its footnote.", Integer.valueOf(1),
			cited.getFootnote());
		assertEquals("The fixture web archives nothing, so the page is kept with its address.", URL,
			cited.getUrl());
	}

	/**
	 * A research started within the caller's transaction, as a console line starts it, runs while that
	 * transaction is still open: the run starts only once its session is stored.
	 */
	public void testResearchRunsWhileTheCallersTransactionIsOpen() throws Exception {
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			String handle = startInSystemContext(QUESTION, "quick", PersonManager.getManager().getRoot().getName());
			AgentExecution run = awaitEnd(handle);
			assertEquals(run.getErrorMessage(), AgentExecutionStore.ExecutionStatus.COMPLETE.name(),
				run.getStatus().getName());
			tx.commit();
		}
	}

	/**
	 * A research lead whose conversation outgrows the model's window is compacted and goes on: the model
	 * refuses it with the workers' news until what came before the news is summarized.
	 */
	public void testALeadBeyondTheWindowIsCompacted() throws Exception {
		ScriptedProvider.install((request, turn) -> {
			if (String.valueOf(request.systemPrompt()).startsWith("You are a research worker.")
				|| request.messages().get(0) instanceof UserMessage first && SummarizingStrategy.isSummary(first)) {
				return List.of(new TextContent(FACT));
			}
			if (String.valueOf(request.messages()).contains("News from your subagents")) {
				throw new ProviderException(ProviderException.Kind.CONTEXT_WINDOW_EXCEEDED, 400, "prompt is too long");
			}
			return List.of(turn == 0 ? call("spawn_subagent", "{\"agent\": \"" + WORKER + "\", \"task\": \"Search.\"}")
				: call("wait_for_subagent", "{\"timeoutMs\": " + TIMEOUT_MILLIS + "}"));
		});

		AgentExecution run = awaitEnd(startInSystemContext(QUESTION, "quick",
			PersonManager.getManager().getRoot().getName()));

		assertEquals(run.getErrorMessage(), AgentExecutionStore.ExecutionStatus.COMPLETE.name(),
			run.getStatus().getName());
		assertEquals(FACT, run.getResponse());
	}

	/** The saved run for the given question, failing the test when there is none. */
	private static ResearchRun keptRun(String question) {
		// Catch up with what the run committed.
		HistoryUtils.updateSessionRevision();
		// Scans every ResearchRun instance and returns the first one whose question equals the
		// given one.
		for (TLObject object : MetaElementUtil.getAllInstancesOf(
				TlAiExecutionFactory.getResearchRunType(), TLObject.class)) {
			ResearchRun run = (ResearchRun) object;
			if (question.equals(run.getQuestion())) {
				return run;
			}
		}
		// fail() throws, so the return after it only satisfies the compiler.
		fail("No research run was kept for: " + question);
		return null;
	}

	/**
	 * A budget that is already spent stops a research run nobody is watching, and says why in the
	 * chat.
	 */
	public void testASpentBudgetRefusesTheResearchAndSaysWhy() throws Exception {
		// A fresh account keeps this spend off root, which the other test runs as.
		Person spent = freshAccount();
		// 5,000 recorded tokens against the budget of 1,000 set below, so the budget is already
		// spent before the run starts.
		recordSpend(spent, 5_000);

		RunLimitsConfig config = RunLimitSettings.newConfig();
		// The override holds only inside the try block. Closing it after the run has ended keeps
		// the lowered budget away from other tests.
		config.update(config.descriptor().getProperty("token-budget"), 1_000L);

		AgentExecution run;
		try (RunLimitSettings.Overridden budget = RunLimitSettings.override(config)) {
			// No effort is given here, unlike in the scheduled report test.
			String handle = startInSystemContext(QUESTION, null, spent.getName());
			run = awaitEnd(handle);
		}

		// Zero provider calls shows that the refusal came before the lead's first turn.
		assertEquals("No model was asked.", 0, CALLS.get());
		assertEquals(AgentExecutionStore.ExecutionStatus.REJECTED.name(),
			run.getStatus().getName());
		assertEquals(StopReason.BUDGET_EXHAUSTED.name(), run.getStopReason());

		// The chat says what was asked for and why nothing came back.
		assertNotNull(run.getResponse());
		assertTrue("The answer is the refusal, naming the window: " + run.getResponse(),
			run.getResponse().contains("24"));
		assertTrue("The question and the refusal are on record in the chat.",
			run.getTranscript().contains("Which heat pump")
				&& run.getTranscript().contains("24"));
	}

	/**
	 * Starts the research with no request and no person behind it, then returns the handle.
	 */
	private String startInSystemContext(String question, String effort, String owner) throws Exception {
		// The research call runs in a system interaction, so no person is in context and the owner
		// is known only by the name passed in.
		return ThreadContextManager.inSystemInteraction(TestHeadlessResearch.class,
			() -> AIScriptFunctions.research(question, effort, owner));
	}

	/** Waits for the root run recorded under the given handle to reach an end. */
	private AgentExecution awaitEnd(String handle) throws InterruptedException {
		// Polls every 100 ms for up to TIMEOUT_MILLIS. Each pass refreshes the session revision so
		// that commits made by the run become visible to this thread.
		long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < deadline) {
			HistoryUtils.updateSessionRevision();
			// The handle is looked up as the session id.
			AgentSession session = AgentExecutionStore.getInstance().findSessionById(handle);
			if (session != null) {
				for (AgentExecution execution : AgentExecutionStore.getInstance().executionsOf(session)) {
					// Subagent executions have a parent and are skipped, as are executions with no
					// end time, so only the lead's finished execution is returned.
					if (execution.getParentExecution() != null || execution.getEndedAt() == null) {
						continue;
					}
					// Records the conversation's registry key for tearDown() before returning.
					_registryKeys.add(SubagentRegistries.conversationKey(
						ExecutionRecorder.conversationIdOf(session)));
					return execution;
				}
			}
			Thread.sleep(100);
		}
		fail("The research run behind " + handle + " did not end within " + TIMEOUT_MILLIS + " ms.");
		return null;
	}

	private static Person freshAccount() {
		return TestPerson.createPerson("headless-research-" + (++_accounts));
	}

	/**
	 * Records a finished chat execution for the account that carries the given token count. It
	 * then refreshes the session revision so that the budget check sees the spend.
	 */
	private static void recordSpend(Person account, int tokens) {
		AgentExecutionStore store = AgentExecutionStore.getInstance();
		AgentSession session = store.createSession(AgentExecutionStore.SessionKind.CHAT, account,
			"earlier run");
		AgentExecution execution = store.beginExecution(session, "run-" + UUID.randomUUID(),
			"TL_SingleAgent", "test-model", null, null);
		store.finishExecution(execution, AgentExecutionStore.ExecutionStatus.COMPLETE,
			StopReason.COMPLETE, null, new TokenUsage(tokens, 0, 0, 0, 0), null, null);
		HistoryUtils.updateSessionRevision();
	}

	/** The scripted operator: plans over the skill, researches, and writes the report in. */
	private static List<ContentPart> reply(ProviderRequest request, int turn) {
		CALLS.incrementAndGet();

		// String.valueOf turns a missing system prompt into "null" instead of throwing, which then
		// falls through to the lead branch.
		String prompt = String.valueOf(request.systemPrompt());
		// The worker and the lead are told apart only by this prompt prefix.
		if (prompt.startsWith("You are a research worker.")) {
			// The worker searches, fetches the page it found, and answers.
			switch (turn) {
				// Turn 0 searches with QUERY and turn 1 fetches URL. Every later turn answers with
				// a Findings link to URL, the source the lead's report then cites.
				case 0:
					return List.of(call("webSearch", "{\"query\": \"" + QUERY + "\"}"));
				case 1:
					return List.of(call("webFetch", "{\"url\": \"" + URL + "\"}"));
				default:
					return List.of(new TextContent(
						"## Answer\n" + FACT + "\n\n## Findings\n- " + FACT + " - [Austria subsidy page]("
							+ URL + ")"));
			}
		}

		// The lead: loads the skill, hands the sub-question to a worker, waits, saves the report and
		// answers with it.
		switch (turn) {
			// Only turn 0 records the first message, so LEAD_PROMPTS holds one entry per run; the
			// first test asserts exactly one.
			case 0:
				// The brief the lead starts from.
				LEAD_PROMPTS.add(String.valueOf(request.messages().get(0)));
				return List.of(call("loadSkill",
					"{\"skillId\": \"TL_deepResearch\"}"));
			case 1: {
				// The task is embedded in a JSON string, so its line breaks are written as the
				// escape \n rather than as real newlines.
				String task = "Sub-question: What heat pump subsidy does Austria pay in 2026?\\n"
					+ "Purpose: the report.\\n"
					+ "Scope: 2026, Austria.\\n"
					+ "Budget: at most 10 tool calls.";
				return List.of(new TextContent("Effort: quick. Plan: 1. Austria."),
					call("spawn_subagent",
						"{\"agent\": \"" + WORKER + "\", \"task\": \"" + task + "\"}"));
			}
			case 2:
				// The lead waits as long as the test itself would, so the worker has the whole
				// test timeout to finish.
				return List.of(call("wait_for_subagent", "{\"timeoutMs\": " + TIMEOUT_MILLIS + "}"));
			case 3:
				// REPORT's newlines are escaped the same way to keep the saveReport arguments
				// valid JSON.
				return List.of(call("saveReport",
					"{\"question\": \"" + QUESTION + "\", \"report\": \"" + REPORT.replace("\n", "\\n")
						+ "\", \"effort\": \"quick\"}"));
			default:
				// The final answer repeats REPORT's text. The first test expects its link to come
				// back as FACT followed by the footnote [1].
				return List.of(new TextContent("# Austria\n[" + FACT + "](" + URL + ")\n"));
		}
	}

	private static ToolCall call(String tool, String arguments) {
		// Each call gets a random id, so no two calls share one.
		return new ToolCall("call-" + UUID.randomUUID(), tool, arguments);
	}

	public static Test suite() {
		// Unlike the evaluation matrix suite, this suite also starts the scheduler, the web tools
		// and ResearchRuns.
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestHeadlessResearch.class),
			new BasicRuntimeModule<?>[] {
				ModelService.Module.INSTANCE,
				SchedulerService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				ToolRegistryService.Module.INSTANCE,
				TopLogicAgentDefinitions.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				WebToolsService.Module.INSTANCE,
				LLMProviderService.Module.INSTANCE,
				AgentRuntimeService.Module.INSTANCE,
				AgentApplicationService.Module.INSTANCE,
				AgentPolicyService.Module.INSTANCE,
				ResearchRuns.Module.INSTANCE,
			}));
	}
}
