package com.cyrarix.tl.ai.eval;

import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJob;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobStatus;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistries;
import com.cyrarix.tl.ai.core.execution.AgentEnvironment;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.ExecutionRecorder;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.security.RunEntryPoint;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.security.RunSecurity;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.model.ModelService;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * A run outside {@code AgentChatComponent}: a lead run directly through {@code AgentRunner.run}
 * spawns a subagent through {@code spawn_subagent} and reads its result after the barrier.
 */
public class TestSubagentOutsideChat extends BasicTestCase {

	private static final String LEAD = "Eval_Lead";

	private static final String WORKER = "Eval_Scripted";

	private static final String TASK = "Count the open tickets of project Alpha.";

	private static final String FINDING = "Project Alpha has 3 open tickets.";

	/** Spawn, barrier, summary: the lead hears back from the subagent. */
	public void testARunOutsideAChatSpawnsAndHearsBack() {
		ScriptedProvider.install(TestSubagentOutsideChat::reply);
		Person root = PersonManager.getManager().getRoot();
		AgentSession session = AgentExecutionStore.getInstance()
			.createSession(AgentExecutionStore.SessionKind.SCRIPT, root, "TestSubagentOutsideChat");
		// The registry is keyed by the session's conversation id, so the lease matches the
		// registry the run's spawn_subagent uses.
		String key = SubagentRegistries.conversationKey(ExecutionRecorder.conversationIdOf(session));

		// Holding a lease keeps the registry alive after the run ends, so its jobs can still be
		// inspected; the second test shows that without a lease it is gone.
		try (SubagentRegistries.Lease lease = SubagentRegistries.borrow(key)) {
			Conversation conversation = run(root, session, new CancellationToken());

			String answer = lastText(conversation);
			assertTrue("The lead read the subagent's result: " + answer, answer.contains(FINDING));

			// The subagent ran, not a second pass by the lead: the lead's barrier was answered
			// from the job this registry owns.
			List<SubagentJob> jobs = lease.registry().byStatus(SubagentJobStatus.values());
			assertEquals("The conversation's registry ran the subagent.", 1, jobs.size());
			assertEquals(SubagentJobStatus.DONE, jobs.get(0).status());
			assertEquals(WORKER, jobs.get(0).targetAgentName());

			// The lead's kept transcript shows the job as a subagent part, ended with the worker's run.
			List<AgentExecution> runs = AgentExecutionStore.getInstance().executionsOf(session);
			AgentExecution worker = runs.stream().filter(e -> e.getParentExecution() != null).findFirst().get();
			String transcript = runs.stream().filter(e -> e.getParentExecution() == null).findFirst().get()
				.getTranscript();
			assertTrue(transcript, transcript.contains("\"type\":\"subagent\",\"subagentData\":{\"subagentId\":"
				+ "\"subagent-1\",\"agentName\":\"" + WORKER + "\",\"task\":\"" + TASK + "\",\"parentToolCallId\":"
				+ "\"call-spawn\",\"childRunId\":\"" + worker.getRunId() + "\",\"status\":\"DONE\""));
		}
	}

	/**
	 * A subagent whose run ends in an error is shown failed, with its error and its run, and one whose
	 * run is cancelled (with its lead, whose cancellation it shares) cancelled; neither is done.
	 */
	public void testAFailedOrCancelledSubagentIsShownSo() throws InterruptedException {
		CancellationToken cancellation = new CancellationToken();
		Person root = PersonManager.getManager().getRoot();
		for (boolean cancel : new boolean[] { false, true }) {
			ScriptedProvider.install((request, turn) -> {
				if (String.valueOf(request.messages().get(0)).contains(TASK)) {
					if (cancel) {
						cancellation.cancel();
					}
					throw new ProviderException(ProviderException.Kind.INVALID_REQUEST, 400, "The worker's model refused.");
				}
				return reply(request, turn);
			});
			AgentSession session = AgentExecutionStore.getInstance()
				.createSession(AgentExecutionStore.SessionKind.SCRIPT, root, "TestSubagentOutsideChat");
			try (SubagentRegistries.Lease lease = SubagentRegistries.borrow(
				SubagentRegistries.conversationKey(ExecutionRecorder.conversationIdOf(session)))) {
				run(root, session, cancel ? cancellation : new CancellationToken());

				SubagentJob job = lease.registry().byStatus(SubagentJobStatus.values()).get(0);
				// A cancelled lead stops waiting at once, while its worker's run still ends on its own thread.
				for (int n = 0; n < 500 && job.status() == SubagentJobStatus.RUNNING; n++) {
					Thread.sleep(10);
				}
				assertEquals(cancel ? SubagentJobStatus.CANCELLED : SubagentJobStatus.FAILED, job.status());
			}
			if (!cancel) {
				// A cancelled lead keeps no transcript.
				List<AgentExecution> runs = AgentExecutionStore.getInstance().executionsOf(session);
				AgentExecution worker = runs.stream().filter(e -> e.getParentExecution() != null).findFirst().get();
				String transcript = runs.stream().filter(e -> e.getParentExecution() == null).findFirst().get()
					.getTranscript();
				assertTrue(transcript, transcript.contains("\"childRunId\":\"" + worker.getRunId()
					+ "\",\"status\":\"FAILED\",\"summary\":\"The worker's model refused.\""));
			}
		}
	}

	/** A direct run leaves no registry behind for its conversation when it ends. */
	public void testARunOutsideAChatLeavesNoRegistryBehind() {
		ScriptedProvider.install(TestSubagentOutsideChat::reply);
		Person root = PersonManager.getManager().getRoot();
		AgentSession session = AgentExecutionStore.getInstance()
			.createSession(AgentExecutionStore.SessionKind.SCRIPT, root, "TestSubagentOutsideChat");

		Conversation conversation = run(root, session, new CancellationToken());

		assertTrue(lastText(conversation).contains(FINDING));
		// No lease is held here, so the registry must be removed once the run ends.
		assertNull(SubagentRegistries.find(
			SubagentRegistries.conversationKey(ExecutionRecorder.conversationIdOf(session))));
	}

	/**
	 * Runs the lead directly: under a live transaction, with its own environment and the given
	 * session, until it completes or the given token cancels it.
	 */
	private static Conversation run(Person root, AgentSession session, CancellationToken cancellation) {
		// Auto-approval lets the spawn run without a human confirming it; the same token both
		// cancels the run and guards its transaction.
		ToolContext context = new ToolContext(
			RunSecurity.contextFor(new RunPrincipal(root, RunEntryPoint.SCRIPT, false)),
			ApprovalCallback.AUTO_APPROVE,
			new TransactionScope(cancellation),
			cancellation);

		Conversation conversation = new Conversation();
		try (AgentEnvironment env = AgentEnvironment.openEphemeral()) {
			conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(),
				List.of(new TextContent("Find out how many open tickets project Alpha has."))));

			// A direct run without the chat component; null is passed for the arguments this test
			// does not use.
			AgentRunner.RecordedRun run = AgentRunner.run(LEAD, conversation, null, context,
				event -> {/* progress is not under test */},
				null,
				env.logListener().log(),
				session,
				null);
			assertEquals(cancellation.isCancelled() ? StopReason.ABORTED : StopReason.COMPLETE,
				run.result().stopReason());
		} finally {
			// Closed in finally so a failed assertion does not leave the transaction open; the
			// session revision is then updated so later reads see the committed state.
			context.transaction().close();
			HistoryUtils.updateSessionRevision();
		}
		return conversation;
	}

	/**
	 * The lead delegates; the worker answers; the lead reads the answer after the barrier. Routed
	 * by the first message because both agents share the model.
	 */
	private static List<ContentPart> reply(ProviderRequest request, int turn) {
		// Lead and worker share the scripted model, so the worker is told apart by its first
		// message, which holds the spawned task.
		boolean isWorker = String.valueOf(request.messages().get(0)).contains(TASK);
		if (isWorker) {
			return List.of(new TextContent(FINDING));
		}
		switch (turn) {
			case 0:
				return List.of(new ToolCall("call-spawn", "spawn_subagent",
					"{\"agent\": \"" + WORKER + "\", \"task\": \"" + TASK + "\"}"));
			case 1:
				return List.of(new ToolCall("call-wait", "wait_for_subagent", "{}"));
			default:
				// After the barrier the lead's messages hold the worker's result; the fallback
				// text lets the assertion show that it was missing.
				String seen = String.valueOf(request.messages());
				return List.of(new TextContent(seen.contains(FINDING)
					? "The subagent says: " + FINDING
					: "The subagent said nothing."));
		}
	}

	/** The last message that quotes the subagent. */
	private static String lastText(Conversation conversation) {
		List<Message> messages = conversation.messages();
		// Searched from the end so the lead's final answer is found before any earlier message.
		for (int i = messages.size() - 1; i >= 0; i--) {
			String text = String.valueOf(messages.get(i));
			if (text.contains("The subagent")) {
				return text;
			}
		}
		// If nothing matches, all messages are returned so the failing assertion shows them.
		return String.valueOf(messages);
	}

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestSubagentOutsideChat.class),
				ModelService.Module.INSTANCE,
				AgentExecutionStore.Module.INSTANCE,
				ToolRegistryService.Module.INSTANCE,
				TopLogicAgentDefinitions.Module.INSTANCE,
				AiToolAccessService.Module.INSTANCE,
				LLMProviderService.Module.INSTANCE,
				AgentRuntimeService.Module.INSTANCE,
				AgentApplicationService.Module.INSTANCE,
				AgentPolicyService.Module.INSTANCE));
	}
}
