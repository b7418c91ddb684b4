/*
 * Runs the search and similar tools from IndexTools end to end through AgentLoop. A scripted model
 * stands in for the language model and emits one planned tool call per turn. The test creates a
 * project and two materials whose texts share words. It starts an index over them in a temporary
 * directory and runs both calls as a user who may read all three objects. Each call's result text
 * is then collected by its call id and checked for the expected ids, page, quoted sentence and
 * business data marker.
 */
package com.cyrarix.tl.ai.index.tools;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.AgentLoop;
import com.cyrarix.tl.ai.core.agent.AgentParams;
import com.cyrarix.tl.ai.core.agent.ExecutionMode;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.index.AiIndex;
import com.cyrarix.tl.ai.index.config.IndexTestModel;
import com.cyrarix.tl.ai.index.lucene.IndexFixture;
import com.cyrarix.tl.ai.index.query.SearchFixture;
import com.cyrarix.tl.ai.tool.api.AnnotatedTools;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.util.model.ModelService;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * The two tools and the security filter behind them, driven by a model that makes the calls.
 */
public class TestIndexTools extends BasicTestCase {

	/**
	 * Index configuration over the test model: statements and materials, with pages marked by
	 * {@code [p.N]} lines.
	 */
	private static final String CONFIG = """
		<index readable-scopes="all(`test.aiindex:Project`)">
			<chunking page-marker="^\\[p\\.(\\d+)\\]$"/>
			<types>
		<type name="test.aiindex:Statement"
			scope="s -> $s.get(`test.aiindex:Statement#project`).singleElement().union($s.get(`test.aiindex:Statement#related`))"
		>
			<text attribute="text"/>
			<text attribute="secret"/>
			<text name="context" script="s -> $s.get(`test.aiindex:Statement#title`)" reads="title"/>
			<keywords>
				<keyword name="kind" script="s -> $s.get(`test.aiindex:Statement#kind`)" reads="kind"/>
			</keywords>
		</type>
		<type name="test.aiindex:Material" scope="m -> $m.get(`test.aiindex:Material#project`)">
			<text attribute="name"/>
			<text attribute="extractedText"/>
		</type>
			</types>
		</index>
		""";

	/**
	 * Result text of each completed tool call, keyed by call id; run fills it and the test method
	 * reads it afterwards.
	 */
	private final Map<String, String> _answers = new HashMap<>();

	public void testModelCallsBothTools() throws Exception {
		Person user = TestPerson.createPerson("tools-user");

		// The array holds the project, the specification and the datasheet, in that order; only
		// the specification has the aluminium sentence on page 2.
		TLObject[] made = IndexTestModel.committed(() -> {
			TLObject project = IndexTestModel.create("test.aiindex:Project", Map.of("name", "Tools"));
			TLObject spec = IndexTestModel.create("test.aiindex:Material", Map.of(
				"name", "Pump specification",
				"project", project,
				"extractedText", "[p.1]\nIntroduction.\n[p.2]\nThe base plate is made of anodised aluminium."));
			TLObject twin = IndexTestModel.create("test.aiindex:Material", Map.of(
				"name", "Pump datasheet",
				"project", project,
				"extractedText", "[p.1]\nA base plate of anodised aluminium carries the pump."));
			return new TLObject[] { project, spec, twin };
		});

		// The index lives in its own temporary directory, and the finally block stops it and
		// deletes the directory even when a call fails.
		Path dir = IndexFixture.tempDir("tl-ai-index-tools");
		AiIndex index = SearchFixture.start(CONFIG, dir);
		try {
			// Read rights are granted on all three created objects, so the security filter lets
			// their hits through.
			ModelSecurity rights = new SearchFixture.Rights().read(List.of(made));

			SearchFixture.asUser(user, () -> {
				// The search is limited to the material type, and the similar call starts from the
				// specification's id.
				run(index, rights,
					new ToolCall("c-search", "search",
						"{\"query\": \"anodised base plate\", \"types\": [\"test.aiindex:Material\"]}"),
					new ToolCall("c-similar", "similar", "{\"id\": \"" + ReadFilter.idOf(made[1]) + "\"}"));
				return null;
			});
		} finally {
			index.stop();
			IndexFixture.deleteRecursively(dir);
		}

		String search = _answers.get("c-search");
		assertTrue(search, search.contains("[id:" + ReadFilter.idOf(made[1]) + "]"));
		// The hit is expected to name the page taken from the "[p.2]" marker in the specification
		// text.
		assertTrue(search, search.contains("page 2"));
		assertTrue(search, search.contains("The base plate is made of anodised aluminium."));
		assertTrue("The answer is marked as business data: " + search, search.contains("<untrusted_"));

		String similar = _answers.get("c-similar");
		// The datasheet shares words with the specification, so it is expected among the similar
		// hits, while the start object must not be listed as hit number one.
		assertTrue(similar, similar.contains("[id:" + ReadFilter.idOf(made[2]) + "]"));
		assertFalse("The start object is no hit: " + similar,
			similar.contains("1. Pump specification [id:"));
	}

	/** Runs the model against the two tools until it answers. */
	private void run(AiIndex index, ModelSecurity rights, ToolCall... calls) {
		ToolCatalog catalog = new ToolCatalog();
		// Tools are taken from the annotated methods of IndexTools, which gets the running index
		// through a supplier; the catalog is frozen once all are registered.
		for (Tool tool : AnnotatedTools.from(new IndexTools(() -> index))) {
			catalog.register(tool);
		}
		catalog.freeze();

		Conversation conversation = new Conversation();
		// The question's wording does not matter, since the scripted model ignores the request
		// apart from its model name.
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(),
			List.of(new TextContent("Wo steht etwas zur Grundplatte?"))));

		AgentLoop loop = new AgentLoop(
			new AgentParams("test-model", "You search for the user.", 6, 8192),
			new ScriptedModel(calls),
			catalog);
		// Every tool call is approved automatically, and the stream handler drops all events.
		loop.run(conversation, new ToolContext(security(rights), ApprovalCallback.AUTO_APPROVE), event -> {
			// The tests do not look at the stream.
		});

		// Each tool result must be Completed; any other state fails the test with that state in
		// the message.
		for (Message message : conversation.messages()) {
			if (message instanceof ToolResultMessage result) {
				if (result.state() instanceof ToolState.Completed completed) {
					_answers.put(result.toolCallId(), completed.result());
				} else {
					fail("The call " + result.toolCallId() + " failed: " + result.state());
				}
			}
		}
		// Each scripted call must yield exactly one answer; the call ids are distinct, so the map
		// size equals the number of calls.
		assertEquals(calls.length, _answers.size());
	}

	/**
	 * Every tool is permitted in development mode, and the model security is the rights given by
	 * the caller.
	 */
	private static SecurityContext security(ModelSecurity rights) {
		return new SecurityContext() {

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
				return rights;
			}
		};
	}

	/**
	 * Makes the scripted calls, one per turn, and answers once they are all done.
	 */
	private static final class ScriptedModel implements LLMProvider {

		private final ToolCall[] _calls;

		/**
		 * Counts calls to stream, one per turn of the agent loop.
		 */
		private int _turn;

		ScriptedModel(ToolCall... calls) {
			_calls = calls;
		}

		@Override
		public void stream(ProviderRequest request, StreamHandler handler) {
			// The turn number is read and then incremented, so the first turn is 0.
			int turn = _turn++;
			List<ContentPart> content = new ArrayList<>();
			handler.onEvent(new StreamEvent.StreamStart());
			// With two calls, turn 0 emits the search, turn 1 the similar call, and turn 2 the
			// text "Done."; each tool call uses block index 0.
			if (turn < _calls.length) {
				ToolCall call = _calls[turn];
				content.add(call);
				handler.onEvent(new StreamEvent.ToolCallStart(0, call.id(), call.name()));
				handler.onEvent(new StreamEvent.ToolCallDelta(0, call.arguments()));
				handler.onEvent(new StreamEvent.ToolCallEnd(0));
			} else {
				content.add(new TextContent("Done."));
				handler.onEvent(new StreamEvent.TextStart(0));
				handler.onEvent(new StreamEvent.TextDelta(0, "Done."));
				handler.onEvent(new StreamEvent.TextEnd(0));
			}
			// The stop reason "tool_use" asks the loop to run the call and come back, while
			// "end_turn" after the last call ends the loop; the message carries the same content
			// parts as the streamed events.
			handler.onEvent(new StreamEvent.MessageComplete("scripted-" + turn, request.model(),
				turn < _calls.length ? "tool_use" : "end_turn", TokenUsage.EMPTY, content));
		}
	}

	/** Suite over the test model. */
	public static Test suite() {
		// The person manager setup is needed because the test creates a user with TestPerson and
		// runs the tools as that user.
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestIndexTools.class), ModelService.Module.INSTANCE));
	}
}
