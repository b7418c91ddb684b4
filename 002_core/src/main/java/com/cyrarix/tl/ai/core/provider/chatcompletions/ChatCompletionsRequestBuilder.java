/*
 * Turns a provider-neutral request into the JSON body of a streaming Chat Completions call, and
 * provides the JSON helpers that the Bedrock builder reuses. buildRequestJson fills an ordered map
 * with model, stream flags, token limit, sampling options, messages, tools, tool choice and
 * response format, then serializes it with toJson. buildMessages gives each message its role
 * entry. buildAssistant folds an assistant turn into text, reasoning and tool_calls, and
 * buildParts turns user parts into typed content parts. parseJson and toJson convert between JSON
 * text and the map and list form that JsonUtil writes.
 */
package com.cyrarix.tl.ai.core.provider.chatcompletions;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.PdfContent;
import com.cyrarix.tl.ai.core.message.SystemMessage;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.JsonUtil;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.ResponseFormat;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON body of a streaming Chat Completions request.
 */
public final class ChatCompletionsRequestBuilder {

	private ChatCompletionsRequestBuilder() {
		// Utility class.
	}

	/**
	 * The JSON body for the request.
	 *
	 * @param toolChoiceOverride
	 *        The {@code tool_choice} to send instead of the request's, or {@code null}.
	 * @param includeUsage
	 *        Whether to ask for a usage chunk at the end of the stream.
	 */
	public static String buildRequestJson(ProviderRequest request, String toolChoiceOverride,
			TokenLimitParam tokenLimitParam, boolean includeUsage) throws ProviderException {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("model", request.model());
		// The body always asks for streaming; this builder has no non-streaming form.
		body.put("stream", true);
		if (includeUsage) {
			body.put("stream_options", Map.of("include_usage", true));
		}
		// The field name depends on the server: MAX_COMPLETION_TOKENS with a limit of 4096 writes
		// "max_completion_tokens": 4096.
		body.put(tokenLimitParam.field(), request.maxOutputTokens());
		Map<String, Object> options = request.modelOptions();
		// Option values are passed through unconverted, unlike the Bedrock builder, which parses
		// them into doubles.
		putIfPresent(body, "temperature", options.get("temperature"));
		putIfPresent(body, "top_p", options.get("topP"));
		putIfPresent(body, "reasoning_effort", options.get("reasoning_effort"));
		body.put("messages", buildMessages(request));
		if (!request.tools().isEmpty()) {
			List<Object> tools = new ArrayList<>();
			for (ToolSchema tool : request.tools()) {
				Map<String, Object> function = new LinkedHashMap<>();
				function.put("name", tool.name());
				function.put("description", tool.description());
				// The schema text is parsed so it nests as an object instead of a quoted string.
				function.put("parameters", parseJson(tool.inputSchemaJson()));
				tools.add(Map.of("type", "function", "function", function));
			}
			body.put("tools", tools);
		}
		String toolChoice = toolChoiceOverride != null ? toolChoiceOverride
			: request.toolChoice() == null ? null : request.toolChoice().name().toLowerCase();
		putIfPresent(body, "tool_choice", toolChoice);
		ResponseFormat format = request.responseFormat();
		// JSON maps to json_object, and JSON_SCHEMA to json_schema with name, strict flag and
		// schema; a null format or any other kind adds no response_format.
		if (format != null && format.kind() == ResponseFormat.Kind.JSON) {
			body.put("response_format", Map.of("type", "json_object"));
		} else if (format != null && format.kind() == ResponseFormat.Kind.JSON_SCHEMA) {
			Map<String, Object> schema = new LinkedHashMap<>();
			schema.put("name", format.schemaName());
			schema.put("strict", format.strict());
			schema.put("schema", format.schema());
			body.put("response_format", Map.of("type", "json_schema", "json_schema", schema));
		}
		return toJson(body);
	}

	/**
	 * Parses JSON text into maps, lists and plain values, to embed it in a request.
	 *
	 * @throws UncheckedIOException
	 *         if the text is not JSON.
	 */
	public static Object parseJson(String json) {
		try {
			return JsonTree.parseValue(json);
		} catch (IOException ex) {
			// Rethrown unchecked so callers need not declare IOException; the message carries the
			// offending text.
			throw new UncheckedIOException("Invalid JSON: " + json, ex);
		}
	}

	/**
	 * Serializes maps, lists and plain values as JSON.
	 */
	static String toJson(Object value) throws ProviderException {
		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			JsonUtil.writeJsonValue(json, value);
		} catch (IOException ex) {
			// Wrapped so that serialization failures surface as the provider's own exception type.
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0, "Failed to serialize request JSON", ex);
		}
		return buffer.toString();
	}

	private static void putIfPresent(Map<String, Object> body, String key, Object value) {
		if (value != null) {
			body.put(key, value);
		}
	}

	private static List<Object> buildMessages(ProviderRequest request) {
		List<Object> messages = new ArrayList<>();
		// The request's system prompt comes first, before any system messages in the list; an
		// empty prompt is skipped.
		if (request.systemPrompt() != null && !request.systemPrompt().isEmpty()) {
			messages.add(Map.of("role", "system", "content", request.systemPrompt()));
		}
		for (Message message : request.messages()) {
			if (message instanceof SystemMessage system) {
				// System messages in the list stay in place as extra system entries.
				messages.add(Map.of("role", "system", "content", system.content()));
			} else if (message instanceof UserMessage user) {
				// User content is always sent as an array of typed parts, even when it holds just
				// one text part.
				messages.add(Map.of("role", "user", "content", buildParts(user.content())));
			} else if (message instanceof AssistantMessage assistant) {
				messages.add(buildAssistant(assistant));
			} else if (message instanceof ToolResultMessage result) {
				ToolState state = result.state();
				// Completed sends its result, Failed its error text, and any other state an empty
				// string; no error status is sent, only the text.
				String output = state instanceof ToolState.Completed completed ? completed.result()
					: state instanceof ToolState.Failed failed ? failed.error() : "";
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("role", "tool");
				item.put("tool_call_id", result.toolCallId());
				item.put("content", output);
				messages.add(item);
			}
		}
		return messages;
	}

	private static Map<String, Object> buildAssistant(AssistantMessage assistant) {
		// Text and thinking parts are each concatenated without separators: "Hel" and "lo" give
		// "Hello".
		StringBuilder text = new StringBuilder();
		StringBuilder reasoning = new StringBuilder();
		List<Object> toolCalls = new ArrayList<>();
		for (ContentPart part : assistant.content()) {
			if (part instanceof TextContent content) {
				text.append(content.text());
			} else if (part instanceof ThinkingContent thinking) {
				reasoning.append(thinking.text());
			} else if (part instanceof ToolCall call) {
				Map<String, Object> function = new LinkedHashMap<>();
				function.put("name", call.name());
				// An empty argument string is sent as "{}", so the arguments are always a JSON
				// object in string form.
				function.put("arguments", call.arguments().isEmpty() ? "{}" : call.arguments());
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("id", call.id());
				entry.put("type", "function");
				entry.put("function", function);
				toolCalls.add(entry);
			}
		}
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("role", "assistant");
		// Content is null when there is no text but there are tool calls; with neither, it is an
		// empty string.
		message.put("content", text.length() == 0 && !toolCalls.isEmpty() ? null : text.toString());
		if (reasoning.length() > 0) {
			// reasoning_content is added only when the turn held thinking text.
			message.put("reasoning_content", reasoning.toString());
		}
		if (!toolCalls.isEmpty()) {
			message.put("tool_calls", toolCalls);
		}
		return message;
	}

	private static List<Object> buildParts(List<ContentPart> parts) {
		List<Object> result = new ArrayList<>();
		for (ContentPart part : parts) {
			if (part instanceof TextContent text) {
				result.add(Map.of("type", "text", "text", text.text()));
			} else if (part instanceof ImageContent image) {
				// The image URL is passed as it stands, whether it is a data URI or a remote
				// address.
				result.add(Map.of("type", "image_url", "image_url", Map.of("url", image.url())));
			} else if (part instanceof PdfContent pdf) {
				// The PDF is inlined as a data URI built from its media type and its base64 data,
				// under a fixed filename; parts of other types are dropped.
				result.add(Map.of("type", "file", "file", Map.of("filename", "document.pdf",
					"file_data", "data:" + pdf.mediaType() + ";base64," + pdf.data())));
			}
		}
		return result;
	}
}
