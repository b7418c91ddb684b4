/*
 * Stand-in for the language-model services the project's providers call: one HTTP server that
 * answers the Anthropic Messages, OpenAI Responses, Chat Completions and Bedrock Converse stream
 * protocols from PlainModel. Start: java -cp stubs/target/classes com.cyrarix.stub.llm.LlmServer
 * [port [model,model,... [context-window [tokens-per-minute]]]]. A token is a word here; a prompt
 * beyond the context window and tokens beyond the quota of the current minute get the protocol's
 * error answers.
 */
package com.cyrarix.stub.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * A language-model server speaking four wire protocols on one port.
 */
public final class LlmServer {

	/** The models the server knows when none are named on the command line. */
	public static final Set<String> DEFAULT_MODELS =
		Set.of("plain-messages", "plain-responses", "plain-chat", "plain-converse");

	private final Set<String> _models;

	private final int _contextWindow;

	private final int _tokensPerMinute;

	private long _minute;

	private int _used;

	private LlmServer(Set<String> models, int contextWindow, int tokensPerMinute) {
		_models = models;
		_contextWindow = contextWindow;
		_tokensPerMinute = tokensPerMinute;
	}

	/**
	 * Starts the server: {@code LlmServer [port [model,model,...]]}, by default on port 8700.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
		Set<String> models = args.length > 1 ? Set.of(args[1].split(",")) : DEFAULT_MODELS;
		int contextWindow = args.length > 2 ? Integer.parseInt(args[2]) : 200000;
		int tokensPerMinute = args.length > 3 ? Integer.parseInt(args[3]) : Integer.MAX_VALUE;
		HttpServer server = start(port, models, contextWindow, tokensPerMinute);
		System.out.println("LLM stand-in listening on http://127.0.0.1:" + server.getAddress().getPort()
			+ " with models " + models);
	}

	/**
	 * Starts the server on the loopback address.
	 *
	 * @param port
	 *        The port, or {@code 0} for any free one.
	 * @param contextWindow
	 *        The largest prompt, in words.
	 * @param tokensPerMinute
	 *        The words that prompts may hold within one minute.
	 * @return The running server; its address holds the port.
	 */
	public static HttpServer start(int port, Set<String> models, int contextWindow, int tokensPerMinute)
			throws IOException {
		LlmServer llm = new LlmServer(models, contextWindow, tokensPerMinute);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/messages", exchange -> llm.handle(exchange, llm::messages));
		server.createContext("/v1/responses", exchange -> llm.handle(exchange, llm::responses));
		server.createContext("/v1/chat/completions", exchange -> llm.handle(exchange, llm::chat));
		server.createContext("/model/", exchange -> llm.handle(exchange, llm::converse));
		server.start();
		return server;
	}

	private interface Protocol {
		void answer(HttpExchange exchange, Object request) throws IOException;
	}

	private void handle(HttpExchange exchange, Protocol protocol) throws IOException {
		try (exchange) {
			Object request;
			try {
				request = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (IllegalArgumentException ex) {
				// Malformed JSON gets this one OpenAI-shaped body on every path. The real
				// Anthropic service instead wraps its errors in a top-level "type": "error"
				// object, and Bedrock answers with a "message" body and an x-amzn-ErrorType
				// header, as the later branches of this server do.
				send(exchange, 400, Map.of("error", Map.of("type", "invalid_request_error", "message", ex.getMessage())));
				return;
			}
			protocol.answer(exchange, request);
		}
	}

	// ---- Anthropic Messages ----

	private void messages(HttpExchange exchange, Object request) throws IOException {
		String model = Json.string(request, "model");
		if (!_models.contains(model)) {
			send(exchange, 404, Map.of("type", "error", "error",
				Map.of("type", "not_found_error", "message", "model: " + model)));
			return;
		}
		List<PlainModel.Entry> conversation = new ArrayList<>();
		for (Object message : Json.list(Json.get(request, "messages"))) {
			boolean user = "user".equals(Json.string(message, "role"));
			Object content = Json.get(message, "content");
			if (content instanceof String text) {
				conversation.add(user ? PlainModel.Entry.userText(text) : PlainModel.Entry.assistantText(text));
			}
			for (Object block : Json.list(content)) {
				switch (String.valueOf(Json.string(block, "type"))) {
					case "text" -> conversation.add(user ? PlainModel.Entry.userText(Json.string(block, "text"))
						: PlainModel.Entry.assistantText(Json.string(block, "text")));
					case "tool_use" -> conversation.add(PlainModel.Entry.call(Json.string(block, "id"),
						Json.string(block, "name"), Json.write(Json.get(block, "input"))));
					case "tool_result" -> conversation.add(PlainModel.Entry.result(Json.string(block, "tool_use_id"),
						text(Json.get(block, "content"))));
					default -> {
						// Images and documents are not read.
					}
				}
			}
		}
		String system = text(Json.get(request, "system"));
		PlainModel.Answer answer = PlainModel.shaped(PlainModel.answer(system, conversation,
			names(Json.get(request, "tools"), "name")), Json.get(Json.get(Json.get(request, "output_config"), "format"),
				"schema"));
		if (answer.inputTokens() > _contextWindow) {
			send(exchange, 400, Map.of("type", "error", "error", Map.of("type", "invalid_request_error",
				"message", "prompt is too long: " + answer.inputTokens() + " tokens > " + _contextWindow + " maximum")));
			return;
		}
		if (!admit(exchange, answer)) {
			send(exchange, 429, Map.of("type", "error", "error", Map.of("type", "rate_limit_error",
				"message", "This request would exceed the rate limit of " + _tokensPerMinute + " input tokens per minute.")));
			return;
		}
		// The answer is always streamed, because no protocol here reads the request's "stream"
		// flag. The real Messages API returns one JSON message when streaming is not asked for.
		// This stream also has no ping events, which the real one interleaves.
		OutputStream out = startStream(exchange, "text/event-stream");
		String id = "msg_" + Integer.toHexString(conversation.hashCode());
		sse(out, "message_start", Map.of("type", "message_start", "message", Map.of("id", id, "type", "message",
			"role", "assistant", "model", model, "content", List.of(),
			"usage", Map.of("input_tokens", answer.inputTokens(), "output_tokens", 0))));
		if (answer.isCall()) {
			sse(out, "content_block_start", Map.of("type", "content_block_start", "index", 0, "content_block",
				Map.of("type", "tool_use", "id", answer.callId(), "name", answer.toolName(), "input", Map.of())));
			for (String piece : halves(answer.arguments())) {
				sse(out, "content_block_delta", Map.of("type", "content_block_delta", "index", 0,
					"delta", Map.of("type", "input_json_delta", "partial_json", piece)));
			}
		} else {
			sse(out, "content_block_start", Map.of("type", "content_block_start", "index", 0,
				"content_block", Map.of("type", "text", "text", "")));
			for (String piece : PlainModel.pieces(answer.text())) {
				sse(out, "content_block_delta", Map.of("type", "content_block_delta", "index", 0,
					"delta", Map.of("type", "text_delta", "text", piece)));
			}
		}
		sse(out, "content_block_stop", Map.of("type", "content_block_stop", "index", 0));
		sse(out, "message_delta", Map.of("type", "message_delta", "delta",
			Map.of("stop_reason", answer.isCall() ? "tool_use" : "end_turn"),
			"usage", Map.of("output_tokens", answer.outputTokens())));
		sse(out, "message_stop", Map.of("type", "message_stop"));
	}

	// ---- OpenAI Responses ----

	private void responses(HttpExchange exchange, Object request) throws IOException {
		String model = Json.string(request, "model");
		if (!_models.contains(model)) {
			send(exchange, 404, Map.of("error", Map.of("message", "The model '" + model + "' does not exist.",
				"type", "invalid_request_error", "code", "model_not_found")));
			return;
		}
		List<PlainModel.Entry> conversation = new ArrayList<>();
		for (Object item : Json.list(Json.get(request, "input"))) {
			String type = Json.string(item, "type");
			if ("function_call".equals(type)) {
				conversation.add(PlainModel.Entry.call(Json.string(item, "call_id"), Json.string(item, "name"),
					Json.string(item, "arguments")));
			} else if ("function_call_output".equals(type)) {
				conversation.add(PlainModel.Entry.result(Json.string(item, "call_id"), text(Json.get(item, "output"))));
			} else if (type == null || "message".equals(type)) {
				String text = text(Json.get(item, "content"));
				conversation.add("user".equals(Json.string(item, "role")) ? PlainModel.Entry.userText(text)
					: PlainModel.Entry.assistantText(text));
			}
		}
		PlainModel.Answer answer = PlainModel.shaped(PlainModel.answer(Json.string(request, "instructions"),
			conversation, names(Json.get(request, "tools"), "name")),
			Json.get(Json.get(Json.get(request, "text"), "format"), "schema"));
		if (refusedAsOpenAI(exchange, answer)) {
			return;
		}
		// The request's "stream" flag is never read, so an answer comes as server-sent events even
		// where the real Responses API would return one JSON response object.
		OutputStream out = startStream(exchange, "text/event-stream");
		String id = "resp_" + Integer.toHexString(conversation.hashCode());
		sse(out, null, Map.of("type", "response.created", "response",
			Map.of("id", id, "model", model, "status", "in_progress")));
		Map<String, Object> item = new LinkedHashMap<>();
		if (answer.isCall()) {
			item.putAll(Map.of("type", "function_call", "id", "fc_" + answer.callId(), "call_id", answer.callId(),
				"name", answer.toolName(), "arguments", ""));
			sse(out, null, Map.of("type", "response.output_item.added", "output_index", 0, "item", item));
			for (String piece : halves(answer.arguments())) {
				sse(out, null, Map.of("type", "response.function_call_arguments.delta", "output_index", 0,
					"delta", piece));
			}
			item.put("arguments", answer.arguments());
		} else {
			// For a text answer, the item is announced without the response.content_part.added,
			// response.output_text.done and response.content_part.done events that the real
			// Responses stream sends around the text deltas.
			item.putAll(Map.of("type", "message", "id", "msg_" + id, "role", "assistant"));
			sse(out, null, Map.of("type", "response.output_item.added", "output_index", 0, "item", item));
			for (String piece : PlainModel.pieces(answer.text())) {
				sse(out, null, Map.of("type", "response.output_text.delta", "output_index", 0, "delta", piece));
			}
		}
		sse(out, null, Map.of("type", "response.output_item.done", "output_index", 0, "item", item));
		sse(out, null, Map.of("type", "response.completed", "response", Map.of("id", id, "model", model,
			"status", "completed", "usage", Map.of("input_tokens", answer.inputTokens(),
				"input_tokens_details", Map.of("cached_tokens", 0), "output_tokens", answer.outputTokens(),
				"output_tokens_details", Map.of("reasoning_tokens", 0)))));
	}

	// ---- Chat Completions ----

	private void chat(HttpExchange exchange, Object request) throws IOException {
		String model = Json.string(request, "model");
		if (!_models.contains(model)) {
			send(exchange, 404, Map.of("error", Map.of("message", "The model '" + model + "' does not exist.",
				"type", "invalid_request_error", "code", "model_not_found")));
			return;
		}
		String system = "";
		List<PlainModel.Entry> conversation = new ArrayList<>();
		for (Object message : Json.list(Json.get(request, "messages"))) {
			String text = text(Json.get(message, "content"));
			switch (String.valueOf(Json.string(message, "role"))) {
				case "system" -> system += text;
				case "user" -> conversation.add(PlainModel.Entry.userText(text));
				case "tool" -> conversation.add(PlainModel.Entry.result(Json.string(message, "tool_call_id"), text));
				default -> {
					if (!text.isEmpty()) {
						conversation.add(PlainModel.Entry.assistantText(text));
					}
					for (Object call : Json.list(Json.get(message, "tool_calls"))) {
						Object function = Json.get(call, "function");
						conversation.add(PlainModel.Entry.call(Json.string(call, "id"), Json.string(function, "name"),
							Json.string(function, "arguments")));
					}
				}
			}
		}
		List<String> tools = new ArrayList<>();
		for (Object tool : Json.list(Json.get(request, "tools"))) {
			tools.add(Json.string(Json.get(tool, "function"), "name"));
		}
		PlainModel.Answer answer = PlainModel.shaped(PlainModel.answer(system, conversation, tools),
			Json.get(Json.get(Json.get(request, "response_format"), "json_schema"), "schema"));
		if (refusedAsOpenAI(exchange, answer)) {
			return;
		}
		// The answer is streamed whatever the request's "stream" flag says, unlike real Chat
		// Completions, which returns one chat.completion object when streaming is off.
		OutputStream out = startStream(exchange, "text/event-stream");
		String id = "chatcmpl-" + Integer.toHexString(conversation.hashCode());
		if (answer.isCall()) {
			List<String> halves = halves(answer.arguments());
			chunk(out, id, model, Map.of("role", "assistant", "tool_calls", List.of(Map.of("index", 0,
				"id", answer.callId(), "type", "function", "function", Map.of("name", answer.toolName(),
					"arguments", halves.get(0))))), null);
			chunk(out, id, model, Map.of("tool_calls", List.of(Map.of("index", 0, "function",
				Map.of("arguments", halves.get(1))))), null);
		} else {
			for (String piece : PlainModel.pieces(answer.text())) {
				chunk(out, id, model, Map.of("content", piece), null);
			}
		}
		chunk(out, id, model, Map.of(), answer.isCall() ? "tool_calls" : "stop");
		if (Json.get(Json.get(request, "stream_options"), "include_usage") == Boolean.TRUE) {
			sse(out, null, Map.of("id", id, "model", model, "choices", List.of(), "usage",
				Map.of("prompt_tokens", answer.inputTokens(), "completion_tokens", answer.outputTokens(),
					"total_tokens", answer.inputTokens() + answer.outputTokens())));
		}
		out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
	}

	private static void chunk(OutputStream out, String id, String model, Map<String, Object> delta,
			String finishReason) throws IOException {
		Map<String, Object> choice = new LinkedHashMap<>();
		choice.put("index", 0);
		choice.put("delta", delta);
		choice.put("finish_reason", finishReason);
		// Each chunk lacks the "object": "chat.completion.chunk" and "created" fields that real
		// Chat Completions chunks carry.
		sse(out, null, Map.of("id", id, "model", model, "choices", List.of(choice)));
	}

	// ---- Bedrock Converse stream ----

	private void converse(HttpExchange exchange, Object request) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		if (!path.endsWith("/converse-stream")) {
			send(exchange, 404, Map.of("message", "Unknown operation " + path));
			return;
		}
		String model = URLDecoder.decode(path.substring("/model/".length(), path.length() - "/converse-stream".length()),
			StandardCharsets.UTF_8);
		if (!_models.contains(model)) {
			exchange.getResponseHeaders().add("x-amzn-ErrorType", "ValidationException");
			send(exchange, 400, Map.of("message", "The provided model identifier is invalid: " + model));
			return;
		}
		List<PlainModel.Entry> conversation = new ArrayList<>();
		for (Object message : Json.list(Json.get(request, "messages"))) {
			boolean user = "user".equals(Json.string(message, "role"));
			for (Object block : Json.list(Json.get(message, "content"))) {
				Object toolUse = Json.get(block, "toolUse");
				Object toolResult = Json.get(block, "toolResult");
				if (Json.string(block, "text") != null) {
					conversation.add(user ? PlainModel.Entry.userText(Json.string(block, "text"))
						: PlainModel.Entry.assistantText(Json.string(block, "text")));
				} else if (toolUse != null) {
					conversation.add(PlainModel.Entry.call(Json.string(toolUse, "toolUseId"),
						Json.string(toolUse, "name"), Json.write(Json.get(toolUse, "input"))));
				} else if (toolResult != null) {
					conversation.add(PlainModel.Entry.result(Json.string(toolResult, "toolUseId"),
						text(Json.get(toolResult, "content"))));
				}
			}
		}
		List<String> tools = new ArrayList<>();
		for (Object tool : Json.list(Json.get(Json.get(request, "toolConfig"), "tools"))) {
			tools.add(Json.string(Json.get(tool, "toolSpec"), "name"));
		}
		PlainModel.Answer answer = PlainModel.answer(text(Json.get(request, "system")), conversation, tools);
		if (answer.inputTokens() > _contextWindow) {
			exchange.getResponseHeaders().add("x-amzn-ErrorType", "ValidationException");
			send(exchange, 400, Map.of("message", "Input is too long for requested model."));
			return;
		}
		OutputStream out = startStream(exchange, "application/vnd.amazon.eventstream");
		frame(out, "messageStart", Map.of("role", "assistant"));
		if (!admit(exchange, answer)) {
			// Converse reports throttling within the stream.
			frame(out, "exception", "throttlingException",
				Map.of("message", "Too many tokens, please wait before trying again."));
			return;
		}
		if (answer.isCall()) {
			frame(out, "contentBlockStart", Map.of("contentBlockIndex", 0, "start",
				Map.of("toolUse", Map.of("toolUseId", answer.callId(), "name", answer.toolName()))));
			for (String piece : halves(answer.arguments())) {
				frame(out, "contentBlockDelta", Map.of("contentBlockIndex", 0, "delta",
					Map.of("toolUse", Map.of("input", piece))));
			}
		} else {
			for (String piece : PlainModel.pieces(answer.text())) {
				frame(out, "contentBlockDelta", Map.of("contentBlockIndex", 0, "delta", Map.of("text", piece)));
			}
		}
		frame(out, "contentBlockStop", Map.of("contentBlockIndex", 0));
		frame(out, "messageStop", Map.of("stopReason", answer.isCall() ? "tool_use" : "end_turn"));
		frame(out, "metadata", Map.of("usage", Map.of("inputTokens", answer.inputTokens(), "outputTokens",
			answer.outputTokens(), "totalTokens", answer.inputTokens() + answer.outputTokens())));
	}

	private static void frame(OutputStream out, String eventType, Object payload) throws IOException {
		frame(out, "event", eventType, payload);
	}

	/**
	 * Writes one event-stream frame: prelude (total length, headers length, CRC), string headers,
	 * payload, CRC of the whole frame.
	 *
	 * @param messageType
	 *        {@code event} or {@code exception}.
	 */
	private static void frame(OutputStream out, String messageType, String type, Object payload) throws IOException {
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		for (String[] header : new String[][] { { ":message-type", messageType },
			{ messageType.equals("event") ? ":event-type" : ":exception-type", type },
			{ ":content-type", "application/json" } }) {
			byte[] name = header[0].getBytes(StandardCharsets.UTF_8);
			byte[] value = header[1].getBytes(StandardCharsets.UTF_8);
			headers.write(name.length);
			headers.write(name);
			headers.write(7);
			headers.write(value.length >> 8);
			headers.write(value.length);
			headers.write(value);
		}
		byte[] body = Json.write(payload).getBytes(StandardCharsets.UTF_8);
		int total = 12 + headers.size() + body.length + 4;
		ByteBuffer frame = ByteBuffer.allocate(total);
		frame.putInt(total).putInt(headers.size()).putInt((int) crc(frame.array(), 8));
		frame.put(headers.toByteArray()).put(body).putInt((int) crc(frame.array(), total - 4));
		out.write(frame.array());
		out.flush();
	}

	private static long crc(byte[] data, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, length);
		return crc.getValue();
	}

	// ---- helpers ----

	/**
	 * Whether the prompt fits the quota of the current minute; it is then counted against it.
	 */
	private synchronized boolean admit(HttpExchange exchange, PlainModel.Answer answer) {
		long now = System.currentTimeMillis();
		if (now / 60000 != _minute) {
			_minute = now / 60000;
			_used = 0;
		}
		if (_used + answer.inputTokens() > _tokensPerMinute) {
			exchange.getResponseHeaders().add("retry-after", String.valueOf(60 - now / 1000 % 60));
			return false;
		}
		_used += answer.inputTokens();
		return true;
	}

	/**
	 * Sends the OpenAI error answer for a prompt beyond the context window or the quota.
	 */
	private boolean refusedAsOpenAI(HttpExchange exchange, PlainModel.Answer answer) throws IOException {
		if (answer.inputTokens() > _contextWindow) {
			send(exchange, 400, Map.of("error", Map.of("message", "This model's maximum context length is "
				+ _contextWindow + " tokens. However, your messages resulted in " + answer.inputTokens() + " tokens.",
				"type", "invalid_request_error", "code", "context_length_exceeded")));
			return true;
		}
		if (!admit(exchange, answer)) {
			send(exchange, 429, Map.of("error", Map.of("message", "Rate limit reached: " + _tokensPerMinute
				+ " tokens per minute.", "type", "tokens", "code", "rate_limit_exceeded")));
			return true;
		}
		return false;
	}

	/**
	 * The text of a string, of a list of blocks with {@code text}, or of a list of such lists.
	 */
	private static String text(Object content) {
		if (content instanceof String text) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		for (Object block : Json.list(content)) {
			String text = block instanceof String string ? string : Json.string(block, "text");
			result.append(text != null ? text : text(Json.get(block, "content")));
		}
		return result.toString();
	}

	private static List<String> names(Object tools, String key) {
		List<String> result = new ArrayList<>();
		for (Object tool : Json.list(tools)) {
			result.add(Json.string(tool, key));
		}
		return result;
	}

	private static List<String> halves(String text) {
		return List.of(text.substring(0, text.length() / 2), text.substring(text.length() / 2));
	}

	private static OutputStream startStream(HttpExchange exchange, String contentType) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(200, 0);
		return exchange.getResponseBody();
	}

	private static void sse(OutputStream out, String event, Object data) throws IOException {
		String text = (event == null ? "" : "event: " + event + "\n") + "data: " + Json.write(data) + "\n\n";
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
