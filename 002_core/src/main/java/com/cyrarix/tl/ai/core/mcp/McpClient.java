/*
 * Talks to one MCP server with JSON-RPC messages posted over HTTP. `initialize` must run first: it
 * sends the `initialize` request and then the `initialized` notification. Along the way `post`
 * stores any `Mcp-Session-Id` the server returns and sends it with every later message.
 * `listTools` turns the `tools/list` answer into `McpTool` instances, whose `execute` sends
 * `tools/call` through the same client and session. `call` numbers requests from a shared counter,
 * unwraps event-stream answers through `lastData`, and turns a JSON-RPC error object into an
 * `IOException`.
 */
package com.cyrarix.tl.ai.core.mcp;

import com.cyrarix.tl.ai.core.provider.JsonUtil;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;
import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A client of one MCP server over the streamable HTTP transport: JSON-RPC requests posted to the
 * server's end point, answered as JSON or as an event stream.
 */
final class McpClient {

	private static final String PROTOCOL_VERSION = "2025-03-26";

	/**
	 * Limits the wait for each response; connecting has its own 10-second limit on the client
	 * below.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(60);

	private final HttpClient _http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private final String _server;

	private final String _url;

	private final AtomicInteger _ids = new AtomicInteger();

	/**
	 * Null until a response carries the header; volatile because tool calls may post from other
	 * threads.
	 */
	private volatile String _session;

	McpClient(String server, String url) {
		_server = server;
		_url = url;
	}

	/**
	 * Opens the session.
	 */
	void initialize() throws IOException, InterruptedException {
		Map<String, Object> client = new LinkedHashMap<>();
		client.put("name", "tl-ai");
		client.put("version", "1.0");
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("protocolVersion", PROTOCOL_VERSION);
		params.put("capabilities", Map.of());
		params.put("clientInfo", client);
		// The result is not used; the call matters for the session id that `post` captures and for
		// opening the exchange before the notification.
		call("initialize", params);
		notifyServer("notifications/initialized");
	}

	/**
	 * The server's tools.
	 */
	List<Tool> listTools() throws IOException, InterruptedException {
		List<Tool> result = new ArrayList<>();
		Map<String, Object> answer = call("tools/list", Map.of());
		for (Object entry : list(answer.get("tools"))) {
			@SuppressWarnings("unchecked")
			Map<String, Object> tool = (Map<String, Object>) entry;
			// A missing name becomes the string "null", a missing description "", and a missing
			// schema an empty object schema, re-serialized to a JSON string. An entry that is not
			// a map throws `ClassCastException`.
			result.add(new McpTool(String.valueOf(tool.get("name")), String.valueOf(tool.getOrDefault("description", "")),
				json(tool.getOrDefault("inputSchema", Map.of("type", "object")))));
		}
		return result;
	}

	private Map<String, Object> call(String method, Map<String, Object> params)
			throws IOException, InterruptedException {
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("jsonrpc", "2.0");
		// The first id is 1; the counter is shared by all calls, including tool calls.
		request.put("id", _ids.incrementAndGet());
		request.put("method", method);
		request.put("params", params);
		HttpResponse<String> response = post(request);
		String body = response.body();
		String contentType = response.headers().firstValue("content-type").orElse("");
		// An event-stream answer is reduced to the data of its last event before parsing.
		if (contentType.startsWith("text/event-stream")) {
			body = lastData(body);
		}
		Map<String, Object> answer = JsonTree.parseObject(body);
		Object error = answer.get("error");
		// An `error` member counts only when it is a JSON object. A missing `result` yields an
		// empty map, so callers never get null.
		if (error instanceof Map<?, ?> failure) {
			throw new IOException("MCP server '" + _server + "' refused " + method + ": " + failure.get("message"));
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) answer.get("result");
		return result == null ? Map.of() : result;
	}

	private void notifyServer(String method) throws IOException, InterruptedException {
		Map<String, Object> notification = new LinkedHashMap<>();
		notification.put("jsonrpc", "2.0");
		notification.put("method", method);
		// A notification has no id and expects no result; only the status check and the session
		// header in `post` apply.
		post(notification);
	}

	private HttpResponse<String> post(Map<String, Object> message) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(_url)).timeout(TIMEOUT)
			.header("Content-Type", "application/json")
			.header("Accept", "application/json, text/event-stream")
			.POST(HttpRequest.BodyPublishers.ofString(json(message)));
		String session = _session;
		if (session != null) {
			request.header("Mcp-Session-Id", session);
		}
		HttpResponse<String> response = _http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Because this throw comes first, a session id is taken only from responses below 400.
		if (response.statusCode() >= 400) {
			throw new IOException("MCP server '" + _server + "' answered HTTP " + response.statusCode());
		}
		response.headers().firstValue("Mcp-Session-Id").ifPresent(id -> _session = id);
		return response;
	}

	/** The data of the last event of an event stream. */
	private static String lastData(String stream) {
		String result = "{}";
		StringBuilder data = new StringBuilder();
		// Example: "data: {\"a\":1}\n\ndata: {\"b\":2}\n" stores {"a":1} at the blank line. It
		// then ends with {"b":2} pending, which is returned. The data lines of one event are
		// joined with no separator; a stream with no data yields "{}".
		for (String line : stream.split("\r?\n", -1)) {
			if (line.startsWith("data:")) {
				data.append(line.substring(5).strip());
			} else if (line.isEmpty() && data.length() > 0) {
				result = data.toString();
				data.setLength(0);
			}
		}
		return data.length() > 0 ? data.toString() : result;
	}

	private static List<?> list(Object value) {
		// A missing or non-list value yields an empty list, so an absent `tools` or `content`
		// gives no entries.
		return value instanceof List<?> list ? list : List.of();
	}

	private static String json(Object value) {
		try {
			StringW out = new StringW();
			JsonUtil.writeJsonValue(new JsonWriter(out), value);
			return out.toString();
		} catch (IOException ex) {
			// Rethrown unchecked so `json` can be used in expressions and by callers that do not
			// declare `IOException`.
			throw new IllegalArgumentException("Not JSON: " + value, ex);
		}
	}

	/**
	 * A tool of the server; a call goes to the server and its text comes back marked as untrusted.
	 */
	private final class McpTool implements Tool {

		private final String _name;

		private final String _description;

		private final String _inputSchema;

		McpTool(String name, String description, String inputSchema) {
			_name = name;
			_description = description;
			_inputSchema = inputSchema;
		}

		@Override
		public String name() {
			return _name;
		}

		@Override
		public String description() {
			return _description;
		}

		@Override
		public ToolSchema schema() {
			return new ToolSchema(_name, _description, _inputSchema);
		}

		@Override
		public ToolMode mode() {
			return ToolMode.EXTERNAL;
		}

		@Override
		public ToolResult execute(Map<String, Object> arguments, ToolExecutionContext context) {
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("name", _name);
			params.put("arguments", arguments);
			try {
				Map<String, Object> answer = call("tools/call", params);
				StringBuilder text = new StringBuilder();
				for (Object part : list(answer.get("content"))) {
					// Only parts of type text are kept, appended with no separator; images and
					// other part types are dropped.
					if (part instanceof Map<?, ?> content && "text".equals(content.get("type"))) {
						text.append(content.get("text"));
					}
				}
				// The text is wrapped with the label server/tool. A true `isError` turns the same
				// wrapped body into a failure result.
				String body = UntrustedEnvelope.MCP_TOOL_RESULT.wrap(_server + "/" + _name, text.toString());
				return Boolean.TRUE.equals(answer.get("isError")) ? ToolResult.failure(body) : ToolResult.of(body);
			} catch (IOException ex) {
				// Transport and protocol errors become failure results instead of escaping to the
				// caller.
				return ToolResult.failure("MCP server '" + _server + "' failed: " + ex.getMessage());
			} catch (InterruptedException ex) {
				// Restores the interrupt flag cleared by the catch, so the caller can still see
				// the interruption.
				Thread.currentThread().interrupt();
				return ToolResult.failure("The call to MCP server '" + _server + "' was interrupted.");
			}
		}
	}

}
