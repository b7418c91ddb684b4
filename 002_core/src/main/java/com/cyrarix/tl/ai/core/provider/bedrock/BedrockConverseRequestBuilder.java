/*
 * Turns a provider-neutral request into the JSON body of a Bedrock Converse call. buildRequestJson
 * fills an ordered map with messages, system prompt, inference settings and tool configuration,
 * then serializes it through JsonUtil. buildMessages gives each message a role and content blocks,
 * using addBlock for parts and toolResult for tool results, and folds runs of the same role into
 * one entry. Tool schemas and call arguments are parsed with the Chat Completions builder's
 * parseJson, so they nest as JSON objects instead of strings.
 */
package com.cyrarix.tl.ai.core.provider.bedrock;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.PdfContent;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.DataUris;
import com.cyrarix.tl.ai.core.provider.JsonUtil;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.ToolChoice;
import com.cyrarix.tl.ai.core.provider.chatcompletions.ChatCompletionsRequestBuilder;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON body of a Bedrock Converse request.
 */
public final class BedrockConverseRequestBuilder {

	private BedrockConverseRequestBuilder() {
		// Utility class.
	}

	/**
	 * The JSON body for the request.
	 */
	public static String buildRequestJson(ProviderRequest request) throws ProviderException {
		// LinkedHashMap keeps insertion order, so the body is written as messages, system,
		// inferenceConfig, toolConfig.
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("messages", buildMessages(request.messages()));
		if (request.systemPrompt() != null && !request.systemPrompt().isEmpty()) {
			// An empty prompt is left out instead of being sent as an empty text block.
			body.put("system", List.of(Map.of("text", request.systemPrompt())));
		}
		Map<String, Object> inference = new LinkedHashMap<>();
		inference.put("maxTokens", request.maxOutputTokens());
		Object temperature = request.modelOptions().get("temperature");
		if (temperature != null) {
			// toString followed by parseDouble accepts both numbers and numeric strings, so 0.7
			// and "0.7" both give 0.7; a non-numeric value throws NumberFormatException.
			inference.put("temperature", Double.parseDouble(temperature.toString()));
		}
		Object topP = request.modelOptions().get("topP");
		if (topP != null) {
			inference.put("topP", Double.parseDouble(topP.toString()));
		}
		body.put("inferenceConfig", inference);
		if (!request.tools().isEmpty()) {
			List<Object> tools = new ArrayList<>();
			for (ToolSchema tool : request.tools()) {
				Map<String, Object> spec = new LinkedHashMap<>();
				spec.put("name", tool.name());
				spec.put("description", tool.description());
				// The schema text is parsed so it nests as an object under inputSchema.json; an
				// invalid schema throws UncheckedIOException from parseJson.
				spec.put("inputSchema", Map.of("json", ChatCompletionsRequestBuilder.parseJson(tool.inputSchemaJson())));
				tools.add(Map.of("toolSpec", spec));
			}
			Map<String, Object> toolConfig = new LinkedHashMap<>();
			toolConfig.put("tools", tools);
			// Converse knows no "none"; the model is then left to decide.
			if (request.toolChoice() == ToolChoice.REQUIRED) {
				// REQUIRED becomes Converse's {"any":{}}; a null choice, like any other value,
				// leaves toolChoice out.
				toolConfig.put("toolChoice", Map.of("any", Map.of()));
			} else if (request.toolChoice() == ToolChoice.AUTO) {
				toolConfig.put("toolChoice", Map.of("auto", Map.of()));
			}
			body.put("toolConfig", toolConfig);
		}
		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			JsonUtil.writeJsonValue(json, body);
		} catch (IOException ex) {
			// Serialization failures are wrapped so that callers see the same exception type as
			// for other provider errors.
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0, "Failed to serialize Bedrock request JSON", ex);
		}
		return buffer.toString();
	}

	/**
	 * The messages, consecutive ones of the same role merged, as Converse requires alternating
	 * roles.
	 */
	private static List<Object> buildMessages(List<Message> messages) {
		List<Object> result = new ArrayList<>();
		// lastRole and content describe the last entry appended; content is the very list held by
		// that entry, so adding to it later extends the entry already in result.
		String lastRole = null;
		List<Object> content = null;
		for (Message message : messages) {
			String role;
			List<Object> blocks = new ArrayList<>();
			if (message instanceof UserMessage user) {
				role = "user";
				user.content().forEach(part -> addBlock(blocks, part));
			} else if (message instanceof ToolResultMessage toolResult) {
				// Tool results travel as user blocks, so a result that follows a user message
				// merges into it. For example, user text, then a tool result, then user text yield
				// one user entry with three blocks.
				role = "user";
				blocks.add(Map.of("toolResult", toolResult(toolResult)));
			} else if (message instanceof AssistantMessage assistant) {
				role = "assistant";
				assistant.content().forEach(part -> addBlock(blocks, part));
			} else {
				// Any other message type is skipped.
				continue;
			}
			if (blocks.isEmpty()) {
				// A message whose parts produced no blocks, such as one holding only empty text,
				// adds no entry and does not end a run of the same role.
				continue;
			}
			if (role.equals(lastRole)) {
				content.addAll(blocks);
			} else {
				content = blocks;
				// Map.of is immutable, but the content list it holds is the mutable ArrayList, so
				// a later addAll still works.
				result.add(Map.of("role", role, "content", content));
				lastRole = role;
			}
		}
		return result;
	}

	private static Map<String, Object> toolResult(ToolResultMessage result) {
		ToolState state = result.state();
		Map<String, Object> block = new LinkedHashMap<>();
		block.put("toolUseId", result.toolCallId());
		if (state instanceof ToolState.Failed failed) {
			block.put("content", List.of(Map.of("text", failed.error())));
			block.put("status", "error");
		} else {
			// A Failed state sends its error with status error; Completed sends its result; any
			// other state is sent as success with empty text.
			String text = state instanceof ToolState.Completed completed ? completed.result() : "";
			block.put("content", List.of(Map.of("text", text)));
			block.put("status", "success");
		}
		return block;
	}

	private static void addBlock(List<Object> blocks, ContentPart part) {
		if (part instanceof TextContent text) {
			if (!text.text().isEmpty()) {
				blocks.add(Map.of("text", text.text()));
			}
		} else if (part instanceof ToolCall call) {
			Map<String, Object> toolUse = new LinkedHashMap<>();
			toolUse.put("toolUseId", call.id());
			toolUse.put("name", call.name());
			// An empty argument string is replaced by {}, so input is always a JSON object.
			toolUse.put("input", ChatCompletionsRequestBuilder.parseJson(call.arguments().isEmpty() ? "{}" : call.arguments()));
			blocks.add(Map.of("toolUse", toolUse));
		} else if (part instanceof ImageContent image && image.url().startsWith("data:")) {
			// The format is the media subtype: image/png gives png. Without a '/', indexOf returns
			// -1 and the whole media type is used.
			String format = image.mediaType().substring(image.mediaType().indexOf('/') + 1);
			blocks.add(Map.of("image", Map.of("format", format, "source",
				Map.of("bytes", DataUris.base64Payload(image.url())))));
		} else if (part instanceof PdfContent pdf) {
			// PDFs always carry the fixed name "document"; part types not handled above, such as
			// thinking, add nothing.
			blocks.add(Map.of("document", Map.of("format", "pdf", "name", "document", "source",
				Map.of("bytes", pdf.data()))));
		}
	}
}
