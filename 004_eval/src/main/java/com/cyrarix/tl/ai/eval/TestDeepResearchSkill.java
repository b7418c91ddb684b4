/*
 * Runs one lead turn of a research agent end to end, with scripted model answers and fixture web
 * pages standing in for the model and the web. setUp seeds, for each topic, a search hit and a
 * page. The test then installs reply as the model script, borrows the conversation's subagent
 * registry and drives the lead through run. reply answers the lead by turn number and hands worker
 * requests to worker, which picks its topic from the task text. The assertions then check the
 * lead's tool order, each worker job's steps, the report's citations and the persisted research
 * run, and tearDown releases the borrowed registry.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJob;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobRegistry;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobStatus;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentProgress;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistries;
import com.cyrarix.tl.ai.core.execution.AgentEnvironment;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.ExecutionRecorder;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.ResearchFinding;
import com.cyrarix.tl.ai.core.execution.model.ResearchRun;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.AgentModelAssignment;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.research.ResearchRuns;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.security.RunEntryPoint;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.security.RunSecurity;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.tools.web.WebSearchHit;
import com.cyrarix.tl.ai.core.tools.web.WebToolsService;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * One comparison turn: the lead loads the skill, spawns a worker per
 * sub-question, collects the findings and writes the report.
 * <p>
 * The model of this trace answers for two agents. For the lead it answers
 * <em>in order</em>: {@code loadSkill} -&gt; three spawns in one turn -&gt;
 * wait -&gt; {@code listFindings} -&gt; save. For a worker it answers
 * <em>by topic</em>: which sub-question it is researching is in the task, so
 * the workers are told apart independently of the order in which they start.
 * </p>
 * <p>
 * The report of this trace cites only pages the workers read, plus the
 * invented {@link #INVENTED} link. Its address must not appear in the answer,
 * while its statement stays as text.
 * </p>
 */
public class TestDeepResearchSkill extends BasicTestCase {

	/**
	 * Agent that run starts as the lead.
	 */
	private static final String ALBERT = "TL_SingleAgent";

	/**
	 * Agent every spawn targets; each job in the registry must carry this name, and the second
	 * test reads its model assignment.
	 */
	private static final String WORKER = "TL_ResearchWorker";

	/**
	 * Sent as the user message and as the saveReport question; the kept research run must store it
	 * unchanged.
	 */
	private static final String QUESTION = "Compare the heat pump subsidies of Germany, Austria and Denmark.";

	/**
	 * Link the report cites although no worker read it; the response must lose this address but
	 * keep the link text.
	 */
	private static final String INVENTED = "https://invented.test/never-read";

	/**
	 * Plan the lead states on turn 1 and passes to saveReport; the kept run must hold it verbatim.
	 */
	private static final String PLAN = "1. Germany\n2. Austria\n3. Denmark";

	/**
	 * Matches the saveReport result; the reluctant group stops at the first colon followed by a
	 * space, so for "Kept research run r1: done" it captures r1.
	 */
	private static final Pattern KEPT = Pattern.compile("Kept research run (\\S+?): ");

	/**
	 * Order here fixes the order of spawns and of report sections; all three country names have
	 * seven letters, which the 50-character task prefix in worker relies on.
	 */
	private static final List<Topic> TOPICS = List.of(
			new Topic("Germany", "heat pump subsidy Germany 2026",
				"https://bafa.de.test/heat-pumps", "Germany pays up to 70 percent of the cost of a heat pump."),
			new Topic("Austria", "heat pump subsidy Austria 2026",
				"https://kesseltausch.at.test/heat-pumps", "Austria pays up to 7500 euros for a heat pump."),
			new Topic("Denmark", "heat pump subsidy Denmark 2026",
				"https://ens.dk.test/heat-pumps", "Denmark pays a fixed subsidy for heat pumps that replace oil boilers."));

	/**
	 * Non-null only once the delegation test has borrowed a lease, which tells tearDown there is
	 * something to release.
	 */
	private String _registryKey;

	/**
	 * Held from before the run until tearDown, so the worker jobs are still in the registry when
	 * the assertions read them.
	 */
	private SubagentRegistries.Lease _registry;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The lead session and the kept research run are then owned by root, which the assertions
		// check.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
		// Each worker's webSearch query gets this hit and its webFetch reads this page, whose body
		// contains the fact the worker records.
		for (Topic topic : TOPICS) {
			FixtureWeb.search(topic.query(), new WebSearchHit(topic.country() + " subsidy page", topic.url(), topic.fact(), ""));
			FixtureWeb.page(topic.url(), topic.country() + " subsidy page", "# Subsidies\n\n" + topic.fact());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// Runs first, so the fixture pages are cleared even if releasing the registry throws.
		FixtureWeb.clear();
		// The model-assignment test borrows nothing and leaves the key null.
		if (_registryKey != null) {
			SubagentRegistries.remove(_registryKey);
			_registry.close();
		}
		super.tearDown();
	}

	public void testTheLeadDelegatesTheReadingAndCitesWhatTheWorkersRead() {
		// reply becomes the script for model answers and is given each request with a turn index.
		ScriptedProvider.install(TestDeepResearchSkill::reply);

		Person root = PersonManager.getManager().getRoot();
		AgentSession session =
			AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT, root,
				"TestDeepResearchSkill");
		// The registry lease of the conversation is taken before the run, so the
		// workers' jobs can be inspected afterwards.
		_registryKey = SubagentRegistries.conversationKey(ExecutionRecorder.conversationIdOf(session));
		_registry = SubagentRegistries.borrow(_registryKey);

		// Everything asserted below comes from this run's conversation, log and response, plus the
		// registry and the persisted model.
		Run run = run(root, session);

		assertEquals(StopReason.COMPLETE, run.stopReason());

		// The transcript is the contract: which tool the lead used, in which order.
		List<String> leadCalls = run.toolCalls();
		// Seven results mirror lead turns 0 to 4; turn 1 emits three spawn calls in one answer, so
		// they appear consecutively before a single wait.
		assertEquals(
			"The lead loads the skill, starts one worker per sub-question in one turn, waits, lists "
				+ "the findings and keeps the run before it answers. Without a page there is no present.",
			List.of("loadSkill", "spawn_subagent", "spawn_subagent", "spawn_subagent", "wait_for_subagent",
				"listFindings", "saveReport"),
			leadCalls);

		// What the lead sees from listFindings is what the workers recorded.
		String findings = run.result("listFindings");
		// Expects listFindings to open its result with the count; three workers each record
		// exactly one finding.
		assertTrue("The lead sees every worker's finding: " + findings, findings.startsWith("3 findings:"));
		for (Topic topic : TOPICS) {
			assertTrue(findings, findings.contains(topic.url()) && findings.contains(topic.fact()));
		}

		// Every worker ran to completion with the expected steps.
		SubagentJobRegistry registry = _registry.registry();
		// Asking for every status value lists all jobs, so a failed or unfinished worker is still
		// counted and then fails the DONE check.
		List<SubagentJob> jobs = registry.byStatus(SubagentJobStatus.values());
		assertEquals("Spawn answers: " + run.conversation().messages(), TOPICS.size(), jobs.size());
		for (SubagentJob job : jobs) {
			assertEquals(WORKER, job.targetAgentName());
			assertEquals("Worker failed: " + job.subagentId(), SubagentJobStatus.DONE, job.status());
			// The three steps correspond to worker turns 0 to 2; turn 3 answers with text and adds
			// no step.
			assertEquals("Every worker searches, reads the page it found, and records what it found there.",
				List.of("webSearch", "webFetch", "recordFinding"), toolNames(job.progress()));
			for (SubagentProgress.Step step : job.progress().steps()) {
				assertEquals(step.toolName(), SubagentProgress.Outcome.OK, step.outcome());
			}
		}

		// Every citation of the report points to a page a worker read.
		Set<String> cited = new TreeSet<>();
		for (Citation citation : run.citations()) {
			cited.add(citation.url());
		}
		Set<String> read = new TreeSet<>();
		for (Topic topic : TOPICS) {
			read.add(topic.url());
		}
		// INVENTED is absent from the expected set, so any citation surviving for it fails here.
		assertEquals("The report cites exactly the pages the workers read.", read, cited);

		// The report appears once; the invented link loses its address but keeps its text.
		assertEquals("The report is written once.", 1, run.reports());
		assertFalse("A link to a page nobody read keeps no address: " + run.response(),
			run.response().contains(INVENTED));
		assertTrue("The statement of the invented link stays as text: " + run.response(),
			run.response().contains("Sweden pays nothing"));

		// The answer is the report itself.
		assertTrue("The answer is the report: " + run.response(), run.response().startsWith("# Heat pump subsidies compared"));

		// The findings stay behind as a kept research run.
		String kept = run.result("saveReport");
		Matcher id = KEPT.matcher(kept);
		// find only proves the result's format; the run itself is fetched from the model below.
		assertTrue("The run is kept: " + kept, id.find());
		// Picks the most recently finished research run rather than looking it up by the captured
		// id.
		ResearchRun researchRun = newestResearchRun();
		assertEquals(QUESTION, researchRun.getQuestion());
		assertEquals(root, researchRun.getOwner());
		// The "standard" effort in the saveReport arguments must arrive as the STANDARD
		// classifier.
		assertEquals(TlAiExecutionFactory.getSTANDARDResearchEffortClassifier(), researchRun.getEffort());
		assertEquals(PLAN, researchRun.getPlan());
		assertNotNull("The run references the lead run that kept it.", researchRun.getExecution());

		// The kept run cites the pages the report cites, and each finding
		// references its source and the worker that recorded it.
		Set<String> keptSources = new TreeSet<>();
		for (ResearchSource source : researchRun.getCitedSources()) {
			keptSources.add(source.getUrl());
		}
		// The kept sources must equal the pages the workers read, so INVENTED is not kept as a
		// source either.
		assertEquals("The kept run cites the pages the report cites.", read, keptSources);
		assertEquals("Every worker's finding is kept with it.", TOPICS.size(), researchRun.getFindings().size());
		for (ResearchFinding finding : researchRun.getFindings()) {
			assertNotNull("A finding references its source: " + finding.getFindingId(), finding.getSource());
			// recordedBy must be a worker execution, not the lead run that saved the report.
			assertEquals("A finding references the worker run that recorded it.", WORKER,
				finding.getRecordedBy().getAgentName());
		}
	}

	/**
	 * The research run that finished last.
	 */
	private static ResearchRun newestResearchRun() {
		// The run was kept in another transaction; advance the session revision to
		// see it.
		HistoryUtils.updateSessionRevision();
		ResearchRun newest = null;
		for (TLObject object : MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getResearchRunType(),
			TLObject.class)) {
			ResearchRun run = (ResearchRun) object;
			// Using not-before lets an instance with an equal finish time replace the current one,
			// so ties go to the one iterated last.
			if (newest == null || !run.getFinished().before(newest.getFinished())) {
				newest = run;
			}
		}
		assertNotNull("A research run was kept.", newest);
		return newest;
	}

	private static List<ContentPart> reply(ProviderRequest request, int turn) {
		// String.valueOf turns a missing system prompt into "null", which falls through to the
		// lead branch instead of throwing.
		String prompt = String.valueOf(request.systemPrompt());

		// Workers are told apart from the lead only by this opening of their system prompt.
		if (prompt.startsWith("You are a research worker.")) {
			return worker(request, turn);
		}

		// The lead's answer depends only on the turn index, so an extra or missing lead turn
		// shifts every later answer.
		switch (turn) {
			case 0:
				return List.of(new TextContent("I will research this."),
					call("loadSkill", "{\"skillId\": \"TL_deepResearch\"}"));

			case 1:
				// All three spawns go into one answer, so the workers start within a single lead
				// turn.
				List<ContentPart> parts = new ArrayList<>();
				parts.add(new TextContent("Effort: standard. Plan:\n" + PLAN + "\nThe workers start now."));
				for (Topic topic : TOPICS) {
					parts.add(call("spawn_subagent", "{\"agent\": \"" + WORKER + "\", \"task\": " + json(topic.task()) + "}"));
				}
				return parts;

			case 2:
				// One wait, with a 120000 ms (two-minute) timeout, covers all three workers.
				return List.of(call("wait_for_subagent", "{\"timeoutMs\": 120000}"));

			case 3:
				return List.of(call("listFindings", "{}"));

			case 4:
				// The report and plan contain newlines and the report's link titles contain double
				// quotes, hence the json quoting of each value.
				return List.of(call("saveReport",
					"{\"question\": " + json(QUESTION) + ", \"report\": " + json(report()) + ", \"effort\": \"standard\", "
						+ "\"plan\": " + json(PLAN) + "}"));

			default:
				// Every turn after saveReport answers with the report text; this is the response
				// the test checks.
				return List.of(new TextContent(report()));
		}
	}

	private static String report() {
		StringBuilder report = new StringBuilder("# Heat pump subsidies compared\n\n");
		// Sections follow TOPICS order; each link's title repeats the fact.
		for (Topic topic : TOPICS) {
			// Each section quotes a worker's fact and links the page that worker read.
			report.append("## ").append(topic.country()).append("\n")
				.append("[").append(topic.fact()).append("](").append(topic.url()).append(" \"")
				.append(topic.fact()).append("\")\n\n");
		}
		// The invented link must survive as text.
		report.append("## Open points\n[Sweden pays nothing](").append(INVENTED).append(").\n");
		return report.toString();
	}

	/**
	 * The answer of a worker is bounded in length.
	 */
	public void testAWorkersAnswerIsBounded() {
		AgentModelAssignment worker =
			AgentRuntimeService.getInstance().resolveModelAssignment(WORKER);

		// The worker's model assignment must cap its answer at 16384 tokens.
		assertEquals(Integer.valueOf(16384), worker.maxTokens());
	}

	/**
	 * Answers one worker by its topic, via the task it received.
	 */
	private static List<ContentPart> worker(ProviderRequest request, int turn) {
		// Matching uses the string form of the first message, which must contain the task the lead
		// passed to spawn_subagent.
		String brief = String.valueOf(request.messages().get(0));
		// The first 50 characters of a task end just after the country: "Sub-question: What heat
		// pump subsidy does " is 42 characters, plus "Germany" is 49, plus a space is 50, so each
		// prefix names exactly one topic.
		Topic topic =
			TOPICS.stream().filter(t -> brief.contains(t.task().substring(0, 50))).findFirst()
				.orElseThrow(() -> new IllegalStateException("Unknown worker task: " + brief));

		// Worker answers by turn index: search, fetch the page found, record the finding, then
		// answer.
		switch (turn) {
			case 0:
				return List.of(call("webSearch", "{\"query\": " + json(topic.query()) + "}"));

			case 1:
				return List.of(call("webFetch", "{\"url\": " + json(topic.url()) + "}"));

			case 2:
				// Claim and quote are both the fact, which the fetched page's body contains.
				return List.of(call("recordFinding", "{\"claim\": " + json(topic.fact()) + ", "
					+ "\"source\": " + json(topic.url()) + ", \"quote\": " + json(topic.fact()) + "}"));

			default:
				// The worker's answer: the answer, its findings with sources, and the gaps.
				return List.of(new TextContent(topic.findings()));
		}
	}

	/**
	 * Fixture data for one sub-question; task and findings derive the worker's brief and final
	 * answer from it.
	 */
	private record Topic(String country, String query, String url, String fact) {

		/**
		 * Same text the lead passes to spawn_subagent and worker later matches by its first 50
		 * characters.
		 */
		String task() {
			return "Sub-question: What heat pump subsidy does " + country + " pay in 2026?\n"
				+ "Purpose: one section of the comparison.\n" + "Scope: 2026, " + country + ".\n"
				+ "Effort: standard: read enough to answer the sub-question.";
		}

		/**
		 * Worker's final answer in the sections answer, findings with sources, and conflicts and
		 * gaps.
		 */
		String findings() {
			return "## Answer\n" + fact + "\n\n" + "## Findings\n" + "- F1: " + fact + " - [" + country
				+ " subsidy page](" + url + ")\n\n" + "## Conflicts and gaps\n" + "- None.";
		}
	}

	/**
	 * One turn of the lead, and what became of it.
	 */
	private record Run(StopReason stopReason, Conversation conversation, String response, ConversationLog log) {

		/**
		 * Tool names come from result messages in conversation order; a call without a result does
		 * not appear.
		 */
		List<String> toolCalls() {
			List<String> result = new ArrayList<>();
			for (Message message : conversation.messages()) {
				if (message instanceof ToolResultMessage toolResult) {
					result.add(toolResult.toolName());
				}
			}
			return result;
		}

		/**
		 * Returns the first completed result of that tool, or an empty string when none exists, so
		 * assertions fail on their message rather than on null.
		 */
		String result(String tool) {
			for (Message message : conversation.messages()) {
				if (message instanceof ToolResultMessage toolResult && tool.equals(toolResult.toolName())) {
					if (toolResult.state() instanceof ToolState.Completed completed) {
						return completed.result();
					}
				}
			}
			return "";
		}

		/**
		 * Citations of the answer.
		 */
		List<Citation> citations() {
			List<Citation> result = new ArrayList<>();
			for (Part.TextPart text : texts()) {
				result.addAll(text.citations());
			}
			return result;
		}

		/**
		 * Number of assistant texts opening with a top-level heading.
		 */
		int reports() {
			// Parts with null text are skipped instead of throwing.
			int result = 0;
			for (Part.TextPart text : texts()) {
				if (text.text() != null && text.text().startsWith("# ")) {
					result++;
				}
			}
			return result;
		}

		/**
		 * Collects only assistant text parts across all logged turns; user parts and other part
		 * kinds are left out.
		 */
		private List<Part.TextPart> texts() {
			List<Part.TextPart> result = new ArrayList<>();
			for (Turn turn : log.turns()) {
				for (Part part : turn.assistantParts()) {
					if (part instanceof Part.TextPart text) {
						result.add(text);
					}
				}
			}
			return result;
		}
	}

	private static Run run(Person root, AgentSession session) {
		CancellationToken cancellation = new CancellationToken();
		// The run acts as root entering via chat, with every approval granted automatically and a
		// transaction scope sharing the cancellation token.
		ToolContext context = new ToolContext(
			RunSecurity.contextFor(new RunPrincipal(root, RunEntryPoint.CHAT, false)),
			ApprovalCallback.AUTO_APPROVE, new TransactionScope(cancellation), cancellation);
		Conversation conversation = new Conversation();

		// The ephemeral environment closes at the end of the block; Run keeps only the log taken
		// from its listener.
		try (AgentEnvironment env = AgentEnvironment.openEphemeral()) {
			conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(),
				List.of(new TextContent(QUESTION))));
			ConversationLog log = env.logListener().log();
			// Mirrors the user's question as the user part of the log's first turn.
			log.startTurn().setUserParts(List.of(
				new Part.TextPart(UUID.randomUUID().toString(), Instant.now(), QUESTION)));

			AgentRunner.RecordedRun run = AgentRunner.run(ALBERT, conversation, null, context,
				event -> {/* progress does not matter here */
				}, null, log, session, null);
			return new Run(run.result().stopReason(), conversation, String.valueOf(run.response()),
				log);
		} finally {
			// Closes the transaction scope even when the run throws, then advances the session
			// revision so objects committed during the run are visible to the assertions.
			context.transaction().close();
			HistoryUtils.updateSessionRevision();
		}
	}

	private static List<String> toolNames(SubagentProgress progress) {
		return progress.steps().stream().map(SubagentProgress.Step::toolName).toList();
	}

	private static ToolCall call(String tool, String arguments) {
		// Each call gets a fresh random id, so calls of the same tool are never confused.
		return new ToolCall("call-" + UUID.randomUUID(), tool, arguments);
	}

	/**
	 * Quotes the string as a JSON string literal.
	 */
	private static String json(String text) {
		// Backslashes are doubled first; escaping quotes first would double the backslashes just
		// added. Example: a"b becomes "a\"b", and a line break becomes \n.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	public static Test suite() {
		// Starts the model, execution store, tool, agent, provider, web and research services the
		// lead and workers need, wrapped in the person manager setup.
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestDeepResearchSkill.class),
			ModelService.Module.INSTANCE,
			AgentExecutionStore.Module.INSTANCE,
			ToolRegistryService.Module.INSTANCE,
			TopLogicAgentDefinitions.Module.INSTANCE,
			AiToolAccessService.Module.INSTANCE,
			WebToolsService.Module.INSTANCE,
			LLMProviderService.Module.INSTANCE,
			AgentRuntimeService.Module.INSTANCE,
			AgentApplicationService.Module.INSTANCE,
			AgentPolicyService.Module.INSTANCE,
			ResearchRuns.Module.INSTANCE));
	}

}
