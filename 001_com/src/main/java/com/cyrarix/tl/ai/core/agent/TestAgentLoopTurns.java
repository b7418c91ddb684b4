package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.db2.DBKnowledgeBase;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalResult;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentInbox;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentInboxBinding;
import com.cyrarix.tl.ai.core.memory.SummarizingStrategy;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * The rules of a turn: a writing call runs in a transaction that the loop opens for it and commits
 * at the end of the turn, a call that needs approval runs only when the user approves it, a
 * cancelled run stops before it asks the model, and a conversation beyond the context window is
 * compacted into a summary before the model is asked.
 */
public class TestAgentLoopTurns extends TestCase {

	private static final String TABLE = "AgentLoopTestItem";

	/** The model calls the store tool once, then answers. */
	private static final LLMProvider MODEL = (request, handler) -> {
		boolean called = request.messages().stream().anyMatch(ToolResultMessage.class::isInstance);
		List<ContentPart> content = List.of(called ? new TextContent("Stored.")
			: new ToolCall("call-1", "store", "{}"));
		handler.onEvent(new StreamEvent.MessageComplete("m", request.model(), called ? "end_turn" : "tool_use",
			new TokenUsage(10, 5, 0, 0, 0), content));
	};

	/** A writing tool: it creates an item, which fails outside a transaction. */
	private static final Tool STORE = new Tool() {
		@Override
		public String name() {
			return "store";
		}

		@Override
		public String description() {
			return "Stores an item.";
		}

		@Override
		public ToolSchema schema() {
			return new ToolSchema(name(), description(), "{\"type\":\"object\"}");
		}

		@Override
		public ToolMode mode() {
			return ToolMode.DATA_WRITE;
		}

		@Override
		public ToolResult execute(Map<String, Object> arguments, ToolExecutionContext context) {
			((DBKnowledgeBase) PersistencyLayer.getKnowledgeBase()).createItem(TABLE);
			return ToolResult.of("Item created.");
		}
	};

	/** Everything is allowed, but the store tool needs approval. */
	private static final SecurityContext ASKING = new SecurityContext() {
		@Override
		public boolean hasToolPermission(Tool tool) {
			return true;
		}

		@Override
		public ExecutionMode executionMode() {
			return ExecutionMode.DEVELOPMENT;
		}

		@Override
		public ModelSecurity modelSecurity() {
			return ModelSecurity.UNCHECKED;
		}

		@Override
		public PermissionDecision checkApproval(Tool tool, ToolCall call) {
			return new PermissionDecision.NeedsApproval("Writes data.");
		}
	};

	private List<AgentEvent> _events;

	private Conversation _conversation;

	@Override
	protected void setUp() {
		_events = new ArrayList<>();
		_conversation = new Conversation();
		_conversation.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("Store an item."))));
	}

	private AgentResult run(ToolContext context) {
		ToolCatalog catalog = new ToolCatalog();
		catalog.register(STORE);
		catalog.freeze();
		return new AgentLoop(new AgentParams("scripted", "You store.", 5, 100), MODEL, catalog)
			.run(_conversation, context, _events::add);
	}

	private static int items() {
		return PersistencyLayer.getKnowledgeBase().getAllKnowledgeObjects(TABLE).size();
	}

	/** The writing call opens the turn's transaction, and the turn's end commits it. */
	public void testWritingCallIsCommittedAtTheEndOfTheTurn() {
		int before = items();
		AgentResult result = run(new ToolContext(SecurityContext.UNRESTRICTED,
			request -> new ApprovalResult.Approved(), new TransactionScope(new CancellationToken())));

		assertEquals(StopReason.COMPLETE, result.stopReason());
		assertEquals(before + 1, items());
		List<Class<?>> kinds = _events.stream().<Class<?>> map(Object::getClass)
			.filter(kind -> kind.getSimpleName().startsWith("Transaction") || kind == AgentEvent.ToolCallStarted.class)
			.toList();
		assertEquals(List.of(AgentEvent.ToolCallStarted.class, AgentEvent.TransactionBegan.class,
			AgentEvent.TransactionCommitted.class), kinds);
		AgentEvent.TransactionCommitted committed = (AgentEvent.TransactionCommitted) _events.stream()
			.filter(AgentEvent.TransactionCommitted.class::isInstance).findFirst().orElseThrow();
		assertTrue(committed.revisionNumber() > 0);
	}

	/** A rejected call does not run; the user's comment goes to the model. */
	public void testRejectedCallDoesNotRun() {
		int before = items();
		AgentResult result = run(new ToolContext(ASKING, request -> new ApprovalResult.Rejected("Not now."),
			new TransactionScope(new CancellationToken())));

		assertEquals(StopReason.COMPLETE, result.stopReason());
		assertEquals(before, items());
		ToolResultMessage answer = (ToolResultMessage) _conversation.messages().stream()
			.filter(ToolResultMessage.class::isInstance).findFirst().orElseThrow();
		assertEquals("User denied tool 'store': Not now.", ((ToolState.Failed) answer.state()).error());
		assertTrue(_events.stream().noneMatch(AgentEvent.TransactionBegan.class::isInstance));
	}

	/** A run cancelled before its first turn asks no model and adds nothing. */
	public void testCancelledRunStops() {
		CancellationToken cancellation = new CancellationToken();
		cancellation.cancel();
		AgentResult result = run(new ToolContext(SecurityContext.UNRESTRICTED, request -> new ApprovalResult.Approved(),
			new TransactionScope(cancellation), cancellation));

		assertEquals(StopReason.ABORTED, result.stopReason());
		assertEquals(0, result.turnsUsed());
		assertEquals(1, _conversation.size());
	}

	/**
	 * A run whose model fails takes its messages out again, also when the turn context was put into
	 * the user's request before the run, but keeps a message it drew in from its inbox.
	 */
	public void testFailedRunLeavesNoMessages() {
		LLMProvider failing = (request, handler) -> {
			if (request.messages().stream().anyMatch(ToolResultMessage.class::isInstance)) {
				throw new ProviderException(ProviderException.Kind.INVALID_REQUEST, 400, "Refused.");
			}
			MODEL.stream(request, handler);
		};
		ToolCatalog catalog = new ToolCatalog();
		catalog.register(STORE);
		catalog.freeze();
		AgentParams params = new AgentParams("scripted", "You store.", 5, 100,
			AgentParams.DEFAULT_CONTEXT_WINDOW_TOKENS, 0, 60, Map.of(), null, null, reply -> true, null, "It is Monday.");

		AgentResult result = new AgentLoop(params, failing, catalog).run(_conversation, new ToolContext(
			SecurityContext.UNRESTRICTED, request -> new ApprovalResult.Approved(),
			new TransactionScope(new CancellationToken())), _events::add);

		assertEquals(StopReason.ERROR, result.stopReason());
		assertEquals("Only the request is left.", 1, _conversation.size());

		SubagentInbox inbox = new SubagentInbox();
		inbox.post(new SubagentInbox.Message(SubagentInbox.Sender.LEAD, "Store two."));
		try (var binding = SubagentInboxBinding.bind(inbox)) {
			new AgentLoop(params, failing, catalog).run(_conversation, new ToolContext(SecurityContext.UNRESTRICTED,
				request -> new ApprovalResult.Approved(), new TransactionScope(new CancellationToken())), _events::add);
		}
		assertEquals("The request and the lead's message are left.", 2, _conversation.size());
		assertTrue(_conversation.messages().get(1).toString().contains("Store two."));
	}

	/** The older exchanges become a summary; the newest request stays as it is. */
	public void testLongConversationIsCompacted() {
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage("old", Instant.now(), List.of(new TextContent("Tell me about pumps."))));
		conversation.add(new AssistantMessage("a1", Instant.now(),
			List.of(new TextContent("pump ".repeat(2000))), TokenUsage.EMPTY, "end_turn"));
		UserMessage request = new UserMessage("new", Instant.now(), List.of(new TextContent("And valves?")));
		conversation.add(request);
		List<Integer> sizes = new ArrayList<>();
		LLMProvider model = (providerRequest, handler) -> {
			sizes.add(providerRequest.messages().size());
			handler.onEvent(new StreamEvent.MessageComplete("m", providerRequest.model(), "end_turn",
				new TokenUsage(10, 5, 0, 0, 0), List.of(new TextContent("Valves regulate."))));
		};
		// A window of 34,000 tokens leaves 1,000 beside the loop's reserve of 33,000.
		AgentParams params = new AgentParams("scripted", "You answer.", 5, 100, 34_000, 0, 60, null, null, null,
			null, null, null);

		AgentResult result = new AgentLoop(params, model, new ToolCatalog()).run(conversation,
			new SummarizingStrategy(), ToolContext.unrestricted(), _events::add);

		assertEquals(StopReason.COMPLETE, result.stopReason());
		assertTrue(_events.stream().anyMatch(AgentEvent.CompactionCompleted.class::isInstance));
		assertEquals("The model saw the summary and the request.", List.of(2), sizes);
		UserMessage summary = (UserMessage) conversation.messages().get(0);
		assertTrue(SummarizingStrategy.isSummary(summary));
		assertTrue(((TextContent) summary.content().get(0)).text().contains("Tell me about pumps."));
		assertSame(request, conversation.messages().get(1));
	}

	/** Suite with the knowledge base. */
	public static Test suite() {
		return ServiceTestSetup.createSetup(new TestSuite(TestAgentLoopTurns.class), PersistencyLayer.Module.INSTANCE);
	}

}
