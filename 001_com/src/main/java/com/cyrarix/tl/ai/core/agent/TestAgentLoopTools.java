/*
 * Runs agents against a local LlmServer on a free port, with an XML layer that setUp adds to the
 * application configuration and tearDown removes again. The layer points two providers at that
 * server and a third at a port with no listener. It also chains a model on that port to one served
 * locally, defines an extra agent and overrides the models of two agents. After reloading, setUp
 * starts the services, and tearDown shuts them down in reverse order and reloads without the
 * layer. Each test sends prompts of "call tool json" lines through AgentLoop, AgentRunner or
 * AIScriptFunctions. It then checks the answers, the recorded executions, tasks and interaction
 * requests, and the error keys.
 */
package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.stub.llm.LlmServer;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.cost.CostConversion;
import com.cyrarix.tl.ai.core.cost.Money;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.ExecutionHandle;
import com.cyrarix.tl.ai.core.execution.InteractionRecorder;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.AgentTask;
import com.cyrarix.tl.ai.core.execution.model.InteractionRequest;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.limits.RunLimitSettings;
import com.cyrarix.tl.ai.core.limits.RunLimitsConfig;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.scripting.AIScriptFunctions;
import com.cyrarix.tl.ai.core.scripting.I18NConstants;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.error.TopLogicException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import junit.framework.TestCase;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * An agent run on the language-model stand-in calls a tool of the shipped tool registry and
 * answers with its result, directly through the loop and as a configured agent.
 */
public class TestAgentLoopTools extends TestCase {

	/**
	 * The tool that several prompts call: asked about RunLimitsConfig, its result and the answer
	 * quoting it are expected to contain token-budget.
	 */
	private static final String TOOL = "describeAnnotation";

	/**
	 * Started on port 0 in each setUp; its actual port is written into the layer for two
	 * providers.
	 */
	private HttpServer _server;

	/**
	 * Kept so that tearDown removes exactly the entry setUp added.
	 */
	private BinaryContent _layer;

	@Override
	protected void setUp() throws Exception {
		_server = LlmServer.start(0, LlmServer.DEFAULT_MODELS, 200000, Integer.MAX_VALUE);
		int closed;
		// A socket is bound to a free port only to learn the port number. Once the socket is
		// closed nothing listens there, so the third provider cannot be reached and
		// testDownServiceFallsOver has to fall over.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The shipped layer names the stand-in's usual port; this layer points it at the test's, and the
		// Responses provider at a port where nobody listens, with a fall-over to Chat Completions.
		File file = File.createTempFile("agent-test", ".config.xml");
		file.deleteOnExit();
		// Test_Answerer runs on plain-responses, whose provider points at the closed port, and the
		// chain sends it on to plain-chat on the local server. TL_ResearchWorker is tied to a
		// provider that cannot serve its model, which testUnservedModelIsRecordedAsError expects
		// to fail at start.
		Files.writeString(file.toPath(), "<application config:interface='com.cyrarix.basic.config.ApplicationConfig$Config'"
			+ " xmlns:config='http://www.top-logic.com/ns/config/6.0'><services>"
			+ "<config service-class='com.cyrarix.tl.ai.core.provider.LLMProviderService'>"
			+ "<instance class='com.cyrarix.tl.ai.core.provider.LLMProviderService'><providers>"
			+ "<provider name='anthropic' base-url='http://127.0.0.1:" + _server.getAddress().getPort() + "'/>"
			+ "<provider name='chat' base-url='http://127.0.0.1:" + _server.getAddress().getPort() + "'/>"
			+ "<provider name='openai' base-url='http://127.0.0.1:" + closed + "'/>"
			+ "</providers><failover><chains><chain model='plain-responses'><fallbacks><fallback model='plain-chat'/>"
			+ "</fallbacks></chain></chains></failover></instance></config>"
			+ "<config service-class='com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions'>"
			+ "<instance class='com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions'><agents>"
			+ "<agent name='Test_Answerer' system-prompt='You answer.'/></agents></instance></config>"
			// The worker names a provider that does not serve its model.
			+ "<config service-class='com.cyrarix.tl.ai.core.agent.AgentRuntimeService'>"
			+ "<instance class='com.cyrarix.tl.ai.core.agent.AgentRuntimeService'><agent-overrides>"
			+ "<agent name='TL_ResearchWorker' model='plain-responses' provider='anthropic'/>"
			+ "<agent name='Test_Answerer' model='plain-responses'/>"
			+ "</agent-overrides></instance></config></services></application>");
		_layer = XMLProperties.fileContent(file);
		// The layer is added to the typed configs, and reload must succeed before any service
		// starts, so the services are built from the configuration that includes the layer.
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(_layer);
		assertTrue(ApplicationConfig.getInstance().reload());
		// The services start in this order; tearDown shuts them down in exactly the reverse order.
		ModuleUtil.INSTANCE.startUp(LLMProviderService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(ToolRegistryService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(TopLogicAgentDefinitions.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(AgentRuntimeService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(AgentExecutionStore.Module.INSTANCE);
		// Script functions and chats run with the rights of their person.
		ModuleUtil.INSTANCE.startUp(SecurityConfigurationService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(PersonManager.Module.INSTANCE);
	}

	@Override
	protected void tearDown() throws Exception {
		// The modules go down first, then the layer is removed and the configuration reloaded, so
		// the next test starts from the shipped configuration; the LLM server stops last.
		ModuleUtil.INSTANCE.shutDown(PersonManager.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(SecurityConfigurationService.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(AgentExecutionStore.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(AgentRuntimeService.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(TopLogicAgentDefinitions.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(ToolRegistryService.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(LLMProviderService.Module.INSTANCE);
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().remove(_layer);
		ApplicationConfig.getInstance().reload();
		_server.stop(0);
	}

	/**
	 * The model calls the registered tool, the loop runs it and sends the result back, and the run
	 * ends with the answer that quotes it.
	 */
	public void testToolCallAndAnswer() {
		// Every tool of the registry is registered, and the catalog is frozen before the loop
		// receives it.
		ToolCatalog catalog = new ToolCatalog();
		for (Tool tool : ToolRegistryService.getInstance().getTools()) {
			catalog.register(tool);
		}
		catalog.freeze();
		// The loop runs the plain-messages model with a provider the provider service builds from
		// the configuration.
		AgentLoop loop = new AgentLoop(new AgentParams("plain-messages", "You answer.", 5, 1000),
			LLMProviderService.getInstance().buildProvider("plain-messages"), catalog);
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("call " + TOOL
			+ " {\"configInterfaceName\": \"com.cyrarix.tl.ai.core.limits.RunLimitsConfig\"}"))));
		List<AgentEvent> events = new ArrayList<>();

		// UNRESTRICTED and AUTO_APPROVE let the tool run with no permission refusal and no wait
		// for approval; events::add records the events in the order they are emitted.
		AgentResult result = loop.run(conversation, new ToolContext(SecurityContext.UNRESTRICTED,
			ApprovalCallback.AUTO_APPROVE), events::add);

		assertEquals(StopReason.COMPLETE, result.stopReason());
		// Two turns: the first reply holds the tool call, and the second answers once the tool
		// result has been sent back.
		assertEquals(2, result.turnsUsed());
		assertTrue(result.totalUsage().outputTokens() > 0);
		ToolState state = conversation.messages().stream().filter(ToolResultMessage.class::isInstance)
			.map(message -> ((ToolResultMessage) message).state()).findFirst().orElseThrow();
		// The cast fails with ClassCastException if the first tool result is not Completed, which
		// fails the test.
		String toolResult = ((ToolState.Completed) state).result();
		assertTrue(toolResult, toolResult.contains("token-budget"));
		// The answer has to be the last message of the conversation, with text as its first
		// content.
		AssistantMessage answer = (AssistantMessage) conversation.messages().get(conversation.size() - 1);
		String text = ((TextContent) answer.content().get(0)).text();
		assertTrue(text, text.contains("token-budget"));
		assertTrue(events.stream().anyMatch(event -> event instanceof AgentEvent.ToolCallCompleted completed
			&& completed.toolName().equals(TOOL)));
		// RunCompleted is required to be the very last event.
		assertTrue(events.get(events.size() - 1) instanceof AgentEvent.RunCompleted);
	}

	/**
	 * The configured agent runs on the model the runtime assigns it, with the tools its definition
	 * names, and the run is recorded in its session.
	 */
	public void testConfiguredAgentIsRecorded() {
		// A SCRIPT session with no person; the runner records its execution here, so executionsOf
		// can find it.
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("call " + TOOL
			+ " {\"configInterfaceName\": \"com.cyrarix.tl.ai.core.limits.RunLimitsConfig\"}"))));

		// The agent is looked up by name, and the layer gives TL_SingleAgent no override, so the
		// model comes from its definition.
		AgentRunner.RecordedRun run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);

		assertEquals(StopReason.COMPLETE, run.result().stopReason());
		assertTrue(run.response(), run.response().contains("token-budget"));
		AgentExecution execution = AgentExecutionStore.getInstance().executionsOf(session).get(0);
		// The record names the model that ran, which is the one the definition gives.
		assertEquals("plain-messages", execution.getModel());
		assertEquals(StopReason.COMPLETE.name(), execution.getStopReason());
		assertEquals(run.response(), execution.getResponse());
		assertTrue(execution.getOutputTokens() > 0);
	}

	/**
	 * The cost of a run that no exchange rate converts to the system currency is recorded in US dollars,
	 * with a warning.
	 */
	public void testCostWithoutRateIsRecordedWithAWarning() {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello."))));

		AgentRunner.RecordedRun run;
		// The system currency becomes EUR, and the rate function returns no rate for any day.
		// Closing the resource at the end of the try block ends the override even if the run
		// throws.
		try (RunLimitSettings.Overridden currency = CostConversion.override("EUR", day -> OptionalDouble.empty())) {
			run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(SecurityContext.UNRESTRICTED,
				ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);
			// warnNoRate returns false while the override is active, which the message reads as
			// the recorder having already warned during the run.
			assertFalse("The recorder has just warned.", CostConversion.warnNoRate("the test goes on"));
		}
		// With no rate, the execution keeps USD as its display currency.
		assertEquals(Money.USD, run.execution().getDisplayCurrency());
	}

	/**
	 * A run whose model's service is down falls over onto the next model of its chain, and the
	 * record names the model that answered.
	 */
	public void testDownServiceFallsOver() {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello."))));

		// The first model's provider cannot be reached, so the run only completes if it falls over
		// to plain-chat; errorMessage is the assertion message, so a failure shows why.
		AgentRunner.RecordedRun run = AgentRunner.run("Test_Answerer", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);

		assertEquals(run.result().errorMessage(), StopReason.COMPLETE, run.result().stopReason());
		assertTrue(run.response(), run.response().contains("Hello"));
		// The record holds the model that answered, not the one configured.
		assertEquals("plain-chat", run.execution().getModel());
	}

	/**
	 * A run whose record is marked to be cancelled while it waits to retry its model ends cancelled.
	 */
	public void testCancelRequestOnTheRecordCancelsTheRun() throws Exception {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello."))));
		CancellationToken token = new CancellationToken();
		// The run waits to retry, so it goes on its own thread. The same token goes to both the
		// TransactionScope and the ToolContext.
		Thread run = new Thread(() -> AgentRunner.run("Test_Answerer", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE, new TransactionScope(token), token),
			event -> {}, null, null, session, null));
		run.start();
		// Polls until the runner has created the execution record, since cancelling needs that
		// record.
		while (AgentExecutionStore.getInstance().executionsOf(session).isEmpty()) {
			Thread.sleep(10);
		}
		AgentExecution execution = AgentExecutionStore.getInstance().executionsOf(session).get(0);
		// The flag is set inside a store transaction. The test then expects the run to cancel its
		// token and to mark the record CANCELLED.
		AgentExecutionStore.inTransaction("Cancel", () -> {
			execution.setCancelRequested(Boolean.TRUE);
			return null;
		});
		// Waits at most ten seconds; the assertions then tell whether the run ended cancelled.
		run.join(10_000);

		assertTrue(token.isCancelled());
		assertEquals(AgentExecutionStore.ExecutionStatus.CANCELLED.name(), execution.getStatus().getName());
	}

	/**
	 * A run that the token budget stops after a reply of tool calls has no answer, and its result says
	 * why.
	 */
	public void testRunStoppedByBudgetHasNoAnswer() {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("call " + TOOL
			+ " {\"configInterfaceName\": \"com.cyrarix.tl.ai.core.limits.RunLimitsConfig\"}"))));
		RunLimitsConfig limits = RunLimitSettings.newConfig();
		// A token budget of 10 is set, which the run is expected to use up with its first reply of
		// tool calls, before any answer.
		limits.update(limits.descriptor().getProperty("token-budget"), 10L);

		AgentRunner.RecordedRun run;
		try (RunLimitSettings.Overridden budget = RunLimitSettings.override(limits)) {
			run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(SecurityContext.UNRESTRICTED,
				ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);
		}

		assertEquals(StopReason.BUDGET_EXHAUSTED, run.result().stopReason());
		assertNull(run.response());
		try {
			// agentRunResult throws for a run that ended without an answer, and its message has to
			// name the stop reason.
			AIScriptFunctions.agentRunResult(AgentExecutionStore.idOf(session));
			fail("The run has no answer.");
		} catch (TopLogicException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains(StopReason.BUDGET_EXHAUSTED.name()));
		}
	}

	/**
	 * A run whose provider does not serve its model is recorded as failed, and its result says why.
	 */
	public void testUnservedModelIsRecordedAsError() {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello."))));

		// The runner throws when the model cannot be served. The execution record has already been
		// created and ends with status ERROR, so the script function can still report the cause.
		try {
			AgentRunner.run("TL_ResearchWorker", conversation, null, new ToolContext(SecurityContext.UNRESTRICTED,
				ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);
			fail("The run cannot start.");
		} catch (IllegalStateException expected) {
			// Recorded below.
		}
		AgentExecution execution = AgentExecutionStore.getInstance().executionsOf(session).get(0);
		assertEquals(AgentExecutionStore.ExecutionStatus.ERROR.name(), execution.getStatus().getName());
		try {
			AIScriptFunctions.agentRunResult(AgentExecutionStore.idOf(session));
			fail("The run failed.");
		} catch (TopLogicException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("does not expose model 'plain-responses'"));
		}
	}

	/**
	 * An agent with skills is offered searchTools, which finds the skills whose tools the run may call,
	 * and only those.
	 */
	public void testSearchToolsFindsTheSkillsOfToolsTheRunMayCall() {
		// A context that allows every tool except those of the workspace group, with development
		// mode and unchecked model security.
		SecurityContext noWorkspace = new SecurityContext() {
			@Override
			public boolean hasToolPermission(Tool tool) {
				return !tool.group().equals("workspace");
			}

			@Override
			public ExecutionMode executionMode() {
				return ExecutionMode.DEVELOPMENT;
			}

			@Override
			public ModelSecurity modelSecurity() {
				return ModelSecurity.UNCHECKED;
			}
		};
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent(
			"call searchTools {\"query\": \"web context\"}"))));

		// A null session means no record is kept; only the answer is checked.
		AgentRunner.RecordedRun run = AgentRunner.run("TL_SingleAgent", conversation, null,
			new ToolContext(noWorkspace, ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, null, null);

		// searchTools has to list TL_webAccess as a loadSkill call, and must leave out TL_init,
		// which this context does not let the run call.
		assertTrue(run.response(), run.response().contains("loadSkill(\"TL_webAccess\")"));
		assertFalse("The tools of TL_init are not the run's to call: " + run.response(),
			run.response().contains("TL_init"));
	}

	/**
	 * A lead's kept answer keeps the cite markers of what the run read, numbered from 1, and the
	 * markers of its links to read sources follow them in the same numbering.
	 */
	public void testKeptAnswerChecksCiteMarkersThenLinks() {
		String page = "https://read.example/a";
		ToolContext context = new ToolContext(SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE);
		// The page is on the reading list before the run, so it counts as read. The prompt's
		// second cite names a page that was never read.
		context.readingList().add(new ReadSource("web", page, "A", page, "What the page says.", "", Instant.now()));
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent(
			"call loadSkill {\"skillId\": \"Test_Claims\"}\n"
				+ "call cite {\"kind\": \"skill\", \"id\": \"Test_Claims\", \"label\": \"Claims\"}\n"
				+ "call cite {\"kind\": \"web\", \"id\": \"https://unread.example/\", \"label\": \"Unread\"}"))));
		ConversationLog log = new ConversationLog();

		// The log collects the turns, so the citations of the kept answer can be checked.
		AgentRunner.RecordedRun run = AgentRunner.run("Test_Citing", conversation, null, context, event -> {}, null,
			log, null, null);

		// The skill is cited as [1], and the link to the read page follows as [2]; the unread page
		// gets no marker.
		assertTrue(run.response(), run.response().contains("Claims [1], see the page[2]."));
		List<Part> parts = log.turns().get(0).assistantParts();
		List<Citation> citations = ((Part.TextPart) parts.get(parts.size() - 1)).citations();
		// Citations are numbered from 1 in the order of their markers, and their ids are the skill
		// id and the page URL.
		assertEquals(List.of(1, 2), citations.stream().map(Citation::index).toList());
		assertEquals(List.of("Test_Claims", page), citations.stream().map(Citation::id).toList());
	}

	/**
	 * The lead keeps a task list in its session: two tasks, one blocked by the other, the first
	 * completed; a dependency on a task that is not on the list is refused.
	 */
	public void testTaskListOfTheSession() {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "tasks");
		Conversation conversation = new Conversation();
		// The tasks get ids 1 and 2 in order of creation. Blocking on 9 is refused because no task
		// 9 exists, while blocking on 1 is accepted, and then task 1 is completed.
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent(
			"call createTask {\"subject\": \"Read the page\", \"description\": \"Read it.\"}\n"
				+ "call createTask {\"subject\": \"Write the report\", \"description\": \"Write it.\"}\n"
				+ "call updateTask {\"taskId\": \"2\", \"addBlockedBy\": [\"9\"]}\n"
				+ "call updateTask {\"taskId\": \"2\", \"addBlockedBy\": [\"1\"]}\n"
				+ "call updateTask {\"taskId\": \"1\", \"status\": \"completed\"}\n"
				+ "call listTasks {}"))));

		AgentRunner.RecordedRun run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);

		assertTrue(run.response(), run.response().contains("updateTask returned: Error: '9' is no other task"));
		assertTrue(run.response(), run.response().contains("listTasks returned: {\"tasks\":[{\"taskId\":\"1\","
			+ "\"status\":\"completed\",\"subject\":\"Read the page\",\"owner\":\"\",\"blockedBy\":[]}"));
		List<AgentTask> tasks = new ArrayList<>(MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getAgentTaskType(),
			AgentTask.class));
		// Tasks are matched to this session by identity, because the type holds every session's
		// tasks; sorting by ordinal puts task 1 first.
		tasks.removeIf(task -> task.getSession() != session);
		tasks.sort(Comparator.comparing(AgentTask::getOrdinal));
		assertEquals(2, tasks.size());
		assertEquals("completed", tasks.get(0).getStatus());
		// Blocking task 2 on task 1 also records task 2 under task 1's blocks, so the link is kept
		// on both sides.
		assertTrue(tasks.get(0).getContent(), tasks.get(0).getContent().contains("\"blocks\":[\"2\"]"));
		assertEquals("2", tasks.get(1).getTaskId());
		assertEquals("pending", tasks.get(1).getStatus());
		assertTrue(tasks.get(1).getContent(), tasks.get(1).getContent().contains("\"blockedBy\":[\"1\"]"));
		// The last update of task 2 came from this run, so its execution is recorded.
		assertEquals(run.execution(), tasks.get(1).getLastTouchedByExecution());
	}

	/**
	 * The script function runs a configured agent in a script session and answers at once; the
	 * response format reaches the provider, and a format that is unknown or lacks its schema is
	 * refused before the run.
	 */
	public void testScriptRunInAResponseFormat() {
		// With no format the answer is plain text. A map with a schema yields JSON that fits it.
		assertEquals("You wrote 2 words: Hello there.", AIScriptFunctions.runAgent("TL_SingleAgent", "Hello there", null));
		assertEquals("{\"reply\":\"You wrote 1 word: Hi.\"}", AIScriptFunctions.runAgent("TL_SingleAgent", "Hi",
			Map.of("schema", Map.of("type", "object", "properties", Map.of("reply", Map.of("type", "string"))))));
		try {
			// An untyped json format reaches the provider, and the provider's protocol rejects it
			// as INVALID_REQUEST.
			AIScriptFunctions.runAgent("TL_SingleAgent", "Hello there", "json");
			fail("The Anthropic protocol has no untyped JSON mode.");
		} catch (TopLogicException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("The agent run failed (INVALID_REQUEST)"));
		}
		try {
			// An unknown format name is refused before any run, with a message that names it.
			AIScriptFunctions.runAgent("TL_SingleAgent", "Hello there", "xml");
			fail();
		} catch (TopLogicException ex) {
			assertEquals("Unknown response format: xml", ex.getMessage());
		}
		// The name json_schema and a map without a schema key are both refused with the same error
		// key.
		for (Object schemaless : List.of("json_schema", Map.of("name", "greeting"))) {
			try {
				AIScriptFunctions.runAgent("TL_SingleAgent", "Hello there", schemaless);
				fail();
			} catch (TopLogicException ex) {
				assertEquals(I18NConstants.ERROR_RESPONSE_FORMAT_WITHOUT_SCHEMA, ex.getErrorKey());
			}
		}
		List<AgentSession> sessions = new ArrayList<>(MetaElementUtil.getAllInstancesOf(
			TlAiExecutionFactory.getAgentSessionType(), AgentSession.class));
		// The script session takes its title from the prompt, so the "Hi" run is found by title;
		// its kind is SCRIPT and its execution holds the JSON answer.
		sessions.removeIf(session -> !"Hi".equals(session.getTitle()));
		assertEquals(TlAiExecutionFactory.getSCRIPTSessionKindClassifier(), sessions.get(0).getKind());
		assertEquals("{\"reply\":\"You wrote 1 word: Hi.\"}", AgentExecutionStore.getInstance()
			.executionsOf(sessions.get(0)).get(0).getResponse());
	}

	/**
	 * A chat turn whose agent changes data waits with a pending request of the person: their approval
	 * lets the change be saved, their refusal leaves the data as it was, and so does cancelling the run,
	 * which cancels its request; another person may not answer, and a request nobody answers times out.
	 */
	public void testChatWaitsForThePersonsApproval() throws InterruptedException {
		Person root = PersonManager.getManager().getRoot();
		Person other = TestPerson.createPerson("chat-other");
		TestPerson.createPerson("chat-target");
		// chat returns the session handle at once, before the run waits for approval; pending then
		// polls for the run's request.
		String handle = as(root, () -> AIScriptFunctions.chat(rename("chat-target", "chat-renamed"),
			"Test_Editor", null));
		InteractionRequest request = pending(handle);
		assertEquals(TlAiExecutionFactory.getAPPROVALInteractionTypeClassifier(), request.getType());
		// Only the person who owns the request may answer it; anyone else gets NOT_OWNED.
		try {
			as(other, () -> {
				AIScriptFunctions.answerAgentRequest(request, AIScriptFunctions.APPROVE);
				return null;
			});
			fail("Another person answered.");
		} catch (TopLogicException ex) {
			assertEquals(I18NConstants.ERROR_AGENT_REQUEST_NOT_OWNED, ex.getErrorKey());
		}
		as(root, () -> {
			// The answer is given by id rather than by object, so both forms are used; approval
			// lets the rename be saved.
			AIScriptFunctions.answerAgentRequest(AgentExecutionStore.idOf(request), AIScriptFunctions.APPROVE);
			return null;
		});
		assertTrue(answerOf(handle), answerOf(handle).contains("changed 1 object"));
		assertNotNull(PersonManager.getManager().getPersonByName("chat-renamed"));
		assertEquals(root, request.getResponder());

		// The follow-up chat passes the earlier handle and so continues the same session. Any
		// answer other than APPROVE is a refusal whose text becomes the reason.
		String refused = as(root, () -> AIScriptFunctions.chat(rename("chat-renamed", "chat-again"),
			"Test_Editor", handle));
		InteractionRequest second = pending(refused);
		as(root, () -> {
			AIScriptFunctions.answerAgentRequest(second, "Not now.");
			return null;
		});
		assertTrue(answerOf(refused), answerOf(refused).contains("User denied tool 'changeData': Not now."));
		assertNotNull(PersonManager.getManager().getPersonByName("chat-renamed"));
		assertNull(PersonManager.getManager().getPersonByName("chat-again"));

		// Cancelling the run cancels its request.
		InteractionRequest third = pending(as(root, () -> AIScriptFunctions.chat(rename("chat-renamed", "chat-gone"),
			"Test_Editor", handle)));
		// Cancelling the execution is expected to cancel its pending request. The loop then polls
		// up to 100 × 50 ms, which is 5 s, for the request to leave PENDING.
		AgentExecutionStore.inTransaction("Cancel", () -> {
			third.getExecution().setCancelRequested(true);
			return null;
		});
		for (int n = 0; n < 100 && third.getState() == TlAiExecutionFactory.getPENDINGInteractionStateClassifier(); n++) {
			Thread.sleep(50);
		}
		assertEquals(TlAiExecutionFactory.getCANCELLEDInteractionStateClassifier(), third.getState());
		assertNull(PersonManager.getManager().getPersonByName("chat-gone"));

		// A request that nobody answers in time times out.
		ExecutionHandle run = new ExecutionHandle(handle);
		run.set(third.getExecution());
		InteractionRecorder.begin(run, AgentExecutionStore.InteractionType.QUESTION, "unanswered", "askUser", "?", null);
		assertNull(InteractionRecorder.await("unanswered", Duration.ofMillis(100), new CancellationToken()));
		assertTrue(MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getInteractionRequestType(),
			InteractionRequest.class).stream().anyMatch(asked -> "unanswered".equals(asked.getRequestId())
				&& asked.getState() == TlAiExecutionFactory.getTIMEDOUTInteractionStateClassifier()));
	}

	/**
	 * The lead asks the person with askUser: the answer reaches the model and lets it remember what the
	 * person agreed to; the next turn of the session continues the conversation, and its answer is not
	 * the previous turn's. The question of a cancelled run ends in its log unanswered. An empty prompt,
	 * another person's session and an agent that does not exist are refused.
	 */
	public void testChatAsksThePersonAndGoesOn() throws Exception {
		Person person = PersonManager.getManager().getRoot();
		// With a null agent and a null handle, a new session is started. The askUser answer
		// reaches the model, and remember stores the preference as a memory of the person.
		String handle = as(person, () -> AIScriptFunctions.chat("I am Bob.\n"
			+ "call askUser {\"question\": \"Shall I remember that you prefer short answers?\"}\n"
			+ "call remember {\"kind\": \"preference\", \"text\": \"Bob prefers short answers.\"}", null, null));
		InteractionRequest request = pending(handle);
		assertEquals(TlAiExecutionFactory.getQUESTIONInteractionTypeClassifier(), request.getType());
		as(person, () -> {
			AIScriptFunctions.answerAgentRequest(request, "Yes, please.");
			return null;
		});
		assertTrue(answerOf(handle), answerOf(handle).contains("The user answered: Yes, please."));
		assertEquals("Bob prefers short answers.",
			AgentExecutionStore.getInstance().memoriesOf(person, 1).get(0).getText());

		// The follow-up on the same handle only finds the name if the earlier turn's messages are
		// still part of the conversation.
		as(person, () -> AIScriptFunctions.chat("Who am I?", null, handle));
		assertTrue(answerOf(handle), answerOf(handle).contains("I am Bob."));

		// A question of a run that is cancelled while it waits ends in the run's log, unanswered.
		AgentSession asking = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.CHAT,
			person, "asking");
		CancellationToken token = new CancellationToken();
		ConversationLog log = new ConversationLog();
		// The turn is started before the run, so the run's parts are logged as turn 0.
		log.startTurn();
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent(
			"call askUser {\"question\": \"Shall I go on?\"}"))));
		Thread run = new Thread(() -> AgentRunner.run(AIScriptFunctions.LEAD_AGENT, conversation, null,
			new ToolContext(TopLogicSecurityContext.forRun(person, false), ApprovalCallback.AUTO_APPROVE,
				new TransactionScope(token), token), event -> {}, null, log, asking, null));
		run.start();
		// The cancel only comes once the question is pending, so the run is cancelled while it
		// waits; its logged interaction then has to carry a resolution time.
		pending(AgentExecutionStore.idOf(asking));
		token.cancel();
		run.join(10_000);
		assertNotNull(log.turns().get(0).assistantParts().stream().filter(Part.InteractionPart.class::isInstance)
			.map(Part.InteractionPart.class::cast).findFirst().orElseThrow().resolvedAt());

		Person stranger = TestPerson.createPerson("chat-stranger");
		try {
			// A prompt of only a blank is rejected as empty.
			as(stranger, () -> AIScriptFunctions.chat(" ", null, null));
			fail("An empty prompt was taken.");
		} catch (TopLogicException ex) {
			assertEquals(I18NConstants.ERROR_CHAT_PROMPT_EMPTY, ex.getErrorKey());
		}
		try {
			// The stranger may not continue the session the root person owns.
			as(stranger, () -> AIScriptFunctions.chat("Hi", null, handle));
			fail("Another person's session was taken.");
		} catch (TopLogicException ex) {
			assertEquals(I18NConstants.ERROR_SESSION_NOT_OWNED, ex.getErrorKey());
		}
		try {
			as(person, () -> AIScriptFunctions.chat("Hi", "No_Such_Agent", null));
			fail("An agent that does not exist was taken.");
		} catch (IllegalArgumentException ex) {
			assertEquals("There is no agent named 'No_Such_Agent'.", ex.getMessage());
		}
	}

	private static String rename(String from, String to) {
		// The script renames every person whose name equals from to to; both names are placed
		// between single quotes as they are.
		return "call changeData {\"script\": \"all(`tl.accounts:Person`).filter(p -> $p.get(`tl.accounts:Person#name`)"
			+ " == '" + from + "').foreach(p -> $p.set(`tl.accounts:Person#name`, '" + to + "'))\"}";
	}

	/** The request of the session's run that waits for its person. */
	private static InteractionRequest pending(String handle) throws InterruptedException {
		// Polls up to 200 × 50 ms, which is 10 s, scanning all interaction requests for a pending
		// one whose execution belongs to the session; sessions are compared by identity.
		AgentSession session = AgentExecutionStore.getInstance().findSessionById(handle);
		for (int n = 0; n < 200; n++) {
			for (InteractionRequest request : MetaElementUtil.getAllInstancesOf(
				TlAiExecutionFactory.getInteractionRequestType(), InteractionRequest.class)) {
				if (request.getExecution().getSession() == session
					&& request.getState() == TlAiExecutionFactory.getPENDINGInteractionStateClassifier()) {
					return request;
				}
			}
			Thread.sleep(50);
		}
		fail("No request of " + handle + " waits.");
		return null;
	}

	/** The answer of the session's last run, once it has ended. */
	private static String answerOf(String handle) throws InterruptedException {
		// agentRunResult returns null while the session's last run is still going, so the method
		// polls up to 10 s for a result.
		for (int n = 0; n < 200; n++) {
			String answer = AIScriptFunctions.agentRunResult(handle);
			if (answer != null) {
				return answer;
			}
			Thread.sleep(50);
		}
		fail("The run of " + handle + " did not end.");
		return null;
	}

	private static <T> T as(Person person, Supplier<T> call) {
		// Runs the call in a context of the given person, so the script functions act as that
		// person, and returns its result.
		return ThreadContextManager.inContext(new TLContext(person), call::get);
	}

}
