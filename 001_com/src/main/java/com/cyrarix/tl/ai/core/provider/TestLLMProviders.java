/*
 * Exercises each configured language-model provider against a local LlmServer over real HTTP.
 * setUp starts the server, writes a temporary configuration layer that points four providers at
 * the server's port and overrides one model's input price, reloads the application configuration
 * and starts LLMProviderService. tearDown undoes these steps in reverse order. The per-provider
 * tests share assertConversation, which runs a tool call, then the answer to the tool's result,
 * then a refused unknown model, all through ask. The other tests build a provider directly against
 * either a throttling LlmServer or a small HttpServer that serves a fixed event stream.
 */
package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.stub.llm.LlmServer;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.bedrock.BedrockConverseProvider;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;
import com.cyrarix.tl.ai.core.provider.chatcompletions.ChatCompletionsProvider;
import com.cyrarix.tl.ai.core.provider.chatcompletions.ChatCompletionsRequestBuilder;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Each configured provider, built by {@link LLMProviderService#buildProvider(String)} from the
 * shipped configuration, talks to the language-model stand-in: it streams a tool call with its
 * arguments, then the answer quoting the tool's result, with the usage; an unknown model comes
 * back as a refused request.
 */
public class TestLLMProviders extends TestCase {

	/**
	 * The one tool every request from ask offers; assertConversation expects the model to call it
	 * by this name.
	 */
	private static final List<ToolSchema> TOOLS = List.of(new ToolSchema("add", "Adds two numbers.",
		"{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}}"));

	/**
	 * Started anew for each test; its port is read back from its address, and tearDown stops it.
	 */
	private HttpServer _server;

	/**
	 * Kept so tearDown removes exactly the layer object that setUp added.
	 */
	private BinaryContent _layer;

	@Override
	protected void setUp() throws Exception {
		_server = LlmServer.start(0, LlmServer.DEFAULT_MODELS, 1000, Integer.MAX_VALUE);
		// The shipped layer names the stand-in's usual port; this layer points it at the test's.
		File file = File.createTempFile("llm-test", ".config.xml");
		// Only the layer's content read by XMLProperties.fileContent is used after this; the file
		// itself is removed when the JVM exits.
		file.deleteOnExit();
		StringBuilder providers = new StringBuilder();
		// Every provider gets a base URL with the running server's port, so no request leaves the
		// loopback interface.
		for (String name : List.of("anthropic", "openai", "chat", "bedrock")) {
			providers.append("<provider name='" + name + "' base-url='http://127.0.0.1:"
				+ _server.getAddress().getPort() + "'/>");
		}
		// Besides the providers, the layer sets input-price 1 for plain-messages; testModelCatalog
		// reads that back as cost input 1.0.
		Files.writeString(file.toPath(), "<application config:interface='com.cyrarix.basic.config.ApplicationConfig$Config'"
			+ " xmlns:config='http://www.top-logic.com/ns/config/6.0'><services>"
			+ "<config service-class='com.cyrarix.tl.ai.core.provider.LLMProviderService'>"
			+ "<instance class='com.cyrarix.tl.ai.core.provider.LLMProviderService'><providers>" + providers
			+ "</providers><model-catalog><model-overrides><model name='plain-messages' input-price='1'/>"
			+ "</model-overrides></model-catalog></instance></config></services></application>");
		_layer = XMLProperties.fileContent(file);
		// The layer is registered before the reload, so the reloaded configuration contains it.
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(_layer);
		// The service starts only after a successful reload, so it reads the provider URLs written
		// above.
		assertTrue(ApplicationConfig.getInstance().reload());
		ModuleUtil.INSTANCE.startUp(LLMProviderService.Module.INSTANCE);
	}

	@Override
	protected void tearDown() throws Exception {
		// The service is shut down before its layer is removed, so it never runs on the
		// configuration without it.
		ModuleUtil.INSTANCE.shutDown(LLMProviderService.Module.INSTANCE);
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().remove(_layer);
		// A second reload puts the shipped configuration back for any test that runs after this
		// one.
		ApplicationConfig.getInstance().reload();
		_server.stop(0);
	}

	/** Anthropic Messages. */
	public void testAnthropic() throws Exception {
		assertConversation("plain-messages");
	}

	/** OpenAI Responses. */
	public void testOpenAIResponses() throws Exception {
		assertConversation("plain-responses");
	}

	/** Chat Completions. */
	public void testChatCompletions() throws Exception {
		assertConversation("plain-chat");
	}

	/** Bedrock Converse stream, with its binary event-stream framing. */
	public void testBedrockConverse() throws Exception {
		assertConversation("plain-converse");
	}

	/**
	 * The catalog holds the bundled entries of the configured models, with the configured
	 * overrides applied.
	 */
	public void testModelCatalog() {
		ModelInfo info = LLMProviderService.getInstance().getModel("plain-messages");
		// Input cost 1.0 comes from the layer's override, while output 15.0 and the window of
		// 200000 are not in the layer and so come from the bundled catalog entry.
		assertEquals(1.0, info.cost().input());
		assertEquals(15.0, info.cost().output());
		assertEquals(200000, info.limits().contextWindow());
		assertEquals(128000, LLMProviderService.getInstance().getModel("plain-responses").limits().maxOutput());
		assertNull("Chat Completions names no catalog.", LLMProviderService.getInstance().getModel("plain-chat"));
	}

	/**
	 * A prompt beyond the context window is told apart from other refused requests, so that the
	 * agent loop can compact the conversation.
	 */
	public void testChatCompletionsContextOverflow() throws Exception {
		LLMProvider provider = LLMProviderService.getInstance().buildProvider("plain-chat");
		// 1500 repetitions of "word " give a 7500-character prompt, which the server is expected
		// to reject as too long for the window.
		List<Message> messages = List.of(new UserMessage("u1", Instant.now(),
			List.of(new TextContent("word ".repeat(1500)))));
		try {
			ask(provider, "plain-chat", messages);
			fail("The prompt exceeds the context window.");
		} catch (ProviderException ex) {
			// The exception's message serves as the assertion message, so a wrong kind shows what
			// the server said.
			assertEquals(ex.getMessage(), ProviderException.Kind.CONTEXT_WINDOW_EXCEEDED, ex.kind());
		}
	}

	/**
	 * Throttling that Bedrock reports within the stream is a rate limit, which the agent loop
	 * retries.
	 */
	public void testBedrockThrottlingInStream() throws Exception {
		// This server differs from setUp's only in its last argument, 0 instead of
		// Integer.MAX_VALUE, and with it the stream is expected to end in a throttling error.
		HttpServer throttled = LlmServer.start(0, LlmServer.DEFAULT_MODELS, 1000, 0);
		try {
			LLMProvider provider = new BedrockConverseProvider("key", "http://127.0.0.1:" + throttled.getAddress().getPort());
			List<StreamEvent> events = new ArrayList<>();
			List<Message> messages = List.of(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello"))));
			// The failure arrives as a stream event rather than an exception, so the handler just
			// collects events; the request has an empty system prompt and no tools.
			provider.stream(new ProviderRequest("plain-converse", "", messages, List.of(), 100, Map.of(), null, null),
				events::add);
			// The last event must be the error; any other last event makes this cast throw.
			StreamEvent.Error error = (StreamEvent.Error) events.get(events.size() - 1);
			assertEquals(error.message(), ProviderException.Kind.RATE_LIMITED, error.kind());
		} finally {
			throttled.stop(0);
		}
	}

	/**
	 * A usage chunk whose token details are null, as some servers send it, still completes the
	 * message.
	 */
	public void testChatCompletionsUsageWithoutDetails() throws Exception {
		// Port 0 lets the operating system pick a free port, which the provider URL then reads
		// back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/v1/chat/completions", exchange -> {
			// Two data events and [DONE]: the first carries the text "Hi" with finish reason stop,
			// the second an empty choices list with usage whose detail objects are null.
			byte[] body = ("data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Hi\"},\"finish_reason\":\"stop\"}]}\n\n"
				+ "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":3,\"completion_tokens\":1,"
				+ "\"prompt_tokens_details\":null,\"completion_tokens_details\":null}}\n\ndata: [DONE]\n\n")
				.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
			// The body length is fixed up front, so the whole stream is written in one piece and
			// the exchange closed.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Answer answer = ask(new ChatCompletionsProvider("key", "http://127.0.0.1:" + server.getAddress().getPort()),
				"plain-chat", List.of(new UserMessage("u1", Instant.now(), List.of(new TextContent("Hello")))));
			assertEquals(List.of(new TextContent("Hi")), answer._complete.content());
			// Output tokens 1 comes from completion_tokens in the usage chunk, which shows that
			// the null details did not drop the usage.
			assertEquals(1, answer._complete.usage().outputTokens());
		} finally {
			server.stop(0);
		}
	}

	private void assertConversation(String model) throws Exception {
		LLMProvider provider = LLMProviderService.getInstance().buildProvider(model);
		List<Message> messages = new ArrayList<>();
		messages.add(new UserMessage("u1", Instant.now(), List.of(new TextContent("call add {\"a\": 2, \"b\": 3}"))));

		Answer call = ask(provider, model, messages);
		assertEquals("tool_use", call._complete.finishReason());
		ToolCall toolCall = (ToolCall) call._complete.content().get(0);
		assertEquals("add", toolCall.name());
		// parseJson returns the numbers as integers here, which is why they compare equal to
		// Map.of with int values.
		assertEquals(Map.of("a", 2, "b", 3), ChatCompletionsRequestBuilder.parseJson(toolCall.arguments()));
		// Only tool-argument deltas arrive in this turn, so their concatenation must equal the
		// complete call's arguments, for example the fragments of {"a":2,"b":3} joined back
		// together.
		assertEquals(toolCall.arguments(), call._streamed.toString());
		assertTrue(call._complete.usage().toString(),
			call._complete.usage().promptTokens() > 0 && call._complete.usage().outputTokens() > 0);

		messages.add(new AssistantMessage("a1", Instant.now(), call._complete.content(), call._complete.usage(),
			call._complete.finishReason()));
		// The result carries the call's own id, which lets the provider pair it with the assistant
		// message's tool call; the model then answers with the result text 5.
		messages.add(new ToolResultMessage("r1", Instant.now(), toolCall.id(), "add",
			new ToolState.Completed("5", Instant.now(), Instant.now(), false, null, -1, List.of())));
		Answer answer = ask(provider, model, messages);
		assertEquals("end_turn", answer._complete.finishReason());
		assertEquals(List.of(new TextContent("add returned: 5")), answer._complete.content());
		assertEquals("add returned: 5", answer._streamed.toString());
		assertTrue(answer._complete.usage().outputTokens() > 0);

		try {
			// The same history is sent under a model name the server does not know, and the
			// refusal must name that model.
			ask(provider, "no-such-model", messages);
			fail("An unknown model must be refused.");
		} catch (ProviderException ex) {
			assertEquals(ex.getMessage(), ProviderException.Kind.INVALID_REQUEST, ex.kind());
			assertTrue(ex.getMessage(), ex.getMessage().contains("no-such-model"));
		}
	}

	private static Answer ask(LLMProvider provider, String model, List<Message> messages) throws ProviderException {
		Answer answer = new Answer();
		// Text deltas and tool-argument deltas go into one buffer, so it holds the answer text in
		// a text turn and the argument JSON in a tool-call turn.
		provider.stream(new ProviderRequest(model, "Be brief.", messages, TOOLS, 1000, Map.of(), null, null),
			event -> {
				if (event instanceof StreamEvent.TextDelta delta) {
					answer._streamed.append(delta.text());
				} else if (event instanceof StreamEvent.ToolCallDelta delta) {
					answer._streamed.append(delta.argumentsFragment());
				} else if (event instanceof StreamEvent.MessageComplete complete) {
					answer._complete = complete;
				} else if (event instanceof StreamEvent.Error error) {
					// The handler throws an assertion error on an error event, which ends the
					// stream call and fails the test with the error's kind and message.
					fail(error.kind() + ": " + error.message());
				}
			});
		// A stream that ends without MessageComplete fails here; if more than one arrives, the
		// last one is kept.
		assertNotNull("No MessageComplete.", answer._complete);
		return answer;
	}

	/**
	 * A mutable holder, because the handler lambda can only capture effectively final locals.
	 */
	private static final class Answer {
		final StringBuilder _streamed = new StringBuilder();

		StreamEvent.MessageComplete _complete;
	}
}
