package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.stub.llm.LlmServer;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.cost.CostConversion;
import com.cyrarix.tl.ai.core.cost.Money;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.limits.RunLimitSettings;
import com.cyrarix.tl.ai.core.limits.RunLimitsConfig;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.scripting.AIScriptFunctions;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.error.TopLogicException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import junit.framework.TestCase;

/**
 * An agent run on the language-model stand-in calls a tool of the shipped tool registry and
 * answers with its result, directly through the loop and as a configured agent.
 */
public class TestAgentLoopTools extends TestCase {

	private static final String TOOL = "describeAnnotation";

	private HttpServer _server;

	private BinaryContent _layer;

	@Override
	protected void setUp() throws Exception {
		_server = LlmServer.start(0, LlmServer.DEFAULT_MODELS, 200000, Integer.MAX_VALUE);
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The shipped layer names the stand-in's usual port; this layer points it at the test's, and the
		// Responses provider at a port where nobody listens, with a fall-over to Chat Completions.
		File file = File.createTempFile("agent-test", ".config.xml");
		file.deleteOnExit();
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
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(_layer);
		assertTrue(ApplicationConfig.getInstance().reload());
		ModuleUtil.INSTANCE.startUp(LLMProviderService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(ToolRegistryService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(TopLogicAgentDefinitions.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(AgentRuntimeService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(AgentExecutionStore.Module.INSTANCE);
	}

	@Override
	protected void tearDown() throws Exception {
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
		ToolCatalog catalog = new ToolCatalog();
		for (Tool tool : ToolRegistryService.getInstance().getTools()) {
			catalog.register(tool);
		}
		catalog.freeze();
		AgentLoop loop = new AgentLoop(new AgentParams("plain-messages", "You answer.", 5, 1000),
			LLMProviderService.getInstance().buildProvider("plain-messages"), catalog);
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("call " + TOOL
			+ " {\"configInterfaceName\": \"com.cyrarix.tl.ai.core.limits.RunLimitsConfig\"}"))));
		List<AgentEvent> events = new ArrayList<>();

		AgentResult result = loop.run(conversation, new ToolContext(SecurityContext.UNRESTRICTED,
			ApprovalCallback.AUTO_APPROVE), events::add);

		assertEquals(StopReason.COMPLETE, result.stopReason());
		assertEquals(2, result.turnsUsed());
		assertTrue(result.totalUsage().outputTokens() > 0);
		ToolState state = conversation.messages().stream().filter(ToolResultMessage.class::isInstance)
			.map(message -> ((ToolResultMessage) message).state()).findFirst().orElseThrow();
		String toolResult = ((ToolState.Completed) state).result();
		assertTrue(toolResult, toolResult.contains("token-budget"));
		AssistantMessage answer = (AssistantMessage) conversation.messages().get(conversation.size() - 1);
		String text = ((TextContent) answer.content().get(0)).text();
		assertTrue(text, text.contains("token-budget"));
		assertTrue(events.stream().anyMatch(event -> event instanceof AgentEvent.ToolCallCompleted completed
			&& completed.toolName().equals(TOOL)));
		assertTrue(events.get(events.size() - 1) instanceof AgentEvent.RunCompleted);
	}

	/**
	 * The configured agent runs on the model the runtime assigns it, with the tools its definition
	 * names, and the run is recorded in its session.
	 */
	public void testConfiguredAgentIsRecorded() {
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			null, "test");
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("call " + TOOL
			+ " {\"configInterfaceName\": \"com.cyrarix.tl.ai.core.limits.RunLimitsConfig\"}"))));

		AgentRunner.RecordedRun run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);

		assertEquals(StopReason.COMPLETE, run.result().stopReason());
		assertTrue(run.response(), run.response().contains("token-budget"));
		AgentExecution execution = AgentExecutionStore.getInstance().executionsOf(session).get(0);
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
		try (RunLimitSettings.Overridden currency = CostConversion.override("EUR", day -> OptionalDouble.empty())) {
			run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(SecurityContext.UNRESTRICTED,
				ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);
			assertFalse("The recorder has just warned.", CostConversion.warnNoRate("the test goes on"));
		}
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

		AgentRunner.RecordedRun run = AgentRunner.run("Test_Answerer", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);

		assertEquals(run.result().errorMessage(), StopReason.COMPLETE, run.result().stopReason());
		assertTrue(run.response(), run.response().contains("Hello"));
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
		Thread run = new Thread(() -> AgentRunner.run("Test_Answerer", conversation, null, new ToolContext(
			SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE, new TransactionScope(token), token),
			event -> {}, null, null, session, null));
		run.start();
		while (AgentExecutionStore.getInstance().executionsOf(session).isEmpty()) {
			Thread.sleep(10);
		}
		AgentExecution execution = AgentExecutionStore.getInstance().executionsOf(session).get(0);
		AgentExecutionStore.inTransaction("Cancel", () -> {
			execution.setCancelRequested(Boolean.TRUE);
			return null;
		});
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
		limits.update(limits.descriptor().getProperty("token-budget"), 10L);

		AgentRunner.RecordedRun run;
		try (RunLimitSettings.Overridden budget = RunLimitSettings.override(limits)) {
			run = AgentRunner.run("TL_SingleAgent", conversation, null, new ToolContext(SecurityContext.UNRESTRICTED,
				ApprovalCallback.AUTO_APPROVE), event -> {}, null, null, session, null);
		}

		assertEquals(StopReason.BUDGET_EXHAUSTED, run.result().stopReason());
		assertNull(run.response());
		try {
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

}
