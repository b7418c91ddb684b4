/*
 * Turns a provider-neutral ProviderRequest into the JSON body string of a streaming Responses API
 * call. buildRequestJson fills an OpenAIResponsesRequest with fixed flags, the converted message
 * list from buildInput, and optional instructions, reasoning, tools, text format and tool choice,
 * then serializes it once at the end. buildInput walks the messages in order and dispatches by
 * message type to the user, assistant and tool-result converters, which share buildContentParts
 * for multimodal parts. Any optional field left unset stays null, and the request object's writer
 * leaves it out of the output.
 */
package com.cyrarix.tl.ai.core.provider.openai;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.PdfContent;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.ResponseFormat;
import com.cyrarix.tl.ai.core.provider.chatcompletions.ChatCompletionsRequestBuilder;
import com.cyrarix.tl.ai.core.provider.openai.messages.OpenAIResponsesRequest;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON request body for the OpenAI Responses API.
 *
 * <p>Converts a {@link ProviderRequest} into the JSON payload expected by the
 * {@code /responses} endpoint. Messages are mapped to the Responses API
 * {@code input} item format, tool definitions to its flat function schema, and
 * streaming and {@code store} are enabled.</p>
 *
 * <p>Reasoning that carries a continuity token is replayed as {@code reasoning}
 * input items with {@code encrypted_content} (see {@link #buildAssistantItems}).</p>
 */
public final class OpenAIResponsesRequestBuilder {

	private OpenAIResponsesRequestBuilder() {
		// Utility class.
	}

	/**
	 * Serializes the given request to the OpenAI Responses API JSON payload.
	 */
	public static String buildRequestJson(ProviderRequest request) throws ProviderException {
		// Stream and store are always true. Model and the output token limit are copied without
		// checks, so a zero or negative limit is passed through as is.
		OpenAIResponsesRequest req = OpenAIResponsesRequest.create()
			.setModel(request.model())
			.setMaxOutputTokens(request.maxOutputTokens())
			.setStream(true)
			.setStore(true)
			.setInput(buildInput(request));

		// A null or empty system prompt leaves instructions null, so the instructions key is left
		// out of the JSON instead of being sent as an empty string.
		if (request.systemPrompt() != null && !request.systemPrompt().isEmpty()) {
			req.setInstructions(request.systemPrompt());
		}

		// The reasoning object is only created when at least one of the two options is present,
		// and the LinkedHashMap keeps effort before summary. Example: options with only
		// reasoning_effort set to "high" yield {"effort":"high"} with no summary key. Values are
		// sent in their toString form, so a non-string option is turned into text.
		Map<String, Object> modelOptions = request.modelOptions();
		if (modelOptions.get("reasoning_effort") != null || modelOptions.get("reasoning_summary") != null) {
			Map<String, Object> reasoning = new LinkedHashMap<>();
			Object effort = modelOptions.get("reasoning_effort");
			if (effort != null) {
				reasoning.put("effort", effort.toString());
			}
			Object summary = modelOptions.get("reasoning_summary");
			if (summary != null) {
				reasoning.put("summary", summary.toString());
			}
			req.setReasoning(reasoning);
		}

		// With no tools, tools stays null and is omitted. Each tool becomes a flat entry with
		// type, name, description and parameters, in that key order. The schema string is parsed
		// by ChatCompletionsRequestBuilder.parseJson so that it is embedded as a JSON value rather
		// than as a quoted string.
		if (!request.tools().isEmpty()) {
			List<Object> tools = new ArrayList<>();
			for (ToolSchema tool : request.tools()) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("type", "function");
				entry.put("name", tool.name());
				entry.put("description", tool.description());
				entry.put("parameters", ChatCompletionsRequestBuilder.parseJson(tool.inputSchemaJson()));
				tools.add(entry);
			}
			req.setTools(tools);
		}

		writeResponseFormat(req, request.responseFormat());

		// A null tool choice omits tool_choice. A switch expression must cover every enum
		// constant, so adding a constant to the tool-choice enum will not compile until it is
		// mapped here.
		if (request.toolChoice() != null) {
			req.setToolChoice(switch (request.toolChoice()) {
				case AUTO -> "auto";
				case NONE -> "none";
				case REQUIRED -> "required";
			});
		}

		// The JSON is written into an in-memory StringW. An IOException from the writer is
		// rethrown as a ProviderException of kind UNKNOWN, with 0 as its numeric argument and the
		// cause attached.
		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			req.writeTo(json);
		} catch (IOException e) {
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0, "Failed to serialize request JSON", e);
		}
		return buffer.toString();
	}

	/**
	 * Writes the constrained-response-format {@code text.format} block via the
	 * model-class {@code text} field.
	 */
	private static void writeResponseFormat(OpenAIResponsesRequest req, ResponseFormat responseFormat) {
		// Null and TEXT both leave text unset. JSON sends {"format":{"type":"json_object"}}. Every
		// other kind falls through to a json_schema format carrying the schema name, the strict
		// flag and the schema.
		if (responseFormat == null || responseFormat.kind() == ResponseFormat.Kind.TEXT) {
			return;
		}
		if (responseFormat.kind() == ResponseFormat.Kind.JSON) {
			req.setText(Map.of("format", Map.of("type", "json_object")));
			return;
		}
		Map<String, Object> format = new LinkedHashMap<>();
		format.put("type", "json_schema");
		format.put("name", responseFormat.schemaName());
		format.put("strict", responseFormat.strict());
		format.put("schema", responseFormat.schema());
		req.setText(Map.of("format", format));
	}

	/**
	 * Builds the Responses API {@code input} item list from the provider messages.
	 */
	private static List<Object> buildInput(ProviderRequest request) {
		// Messages keep their order. One assistant message can add several items, so
		// buildAssistantItems appends to this list instead of returning a single item. A message
		// of any other type adds no item.
		List<Object> items = new ArrayList<>();
		for (Message msg : request.messages()) {
			if (msg instanceof UserMessage user) {
				items.add(buildUserItem(user));
			} else if (msg instanceof AssistantMessage assistant) {
				buildAssistantItems(items, assistant);
			} else if (msg instanceof ToolResultMessage result) {
				items.add(buildToolResultItem(result));
			}
		}
		return items;
	}

	/**
	 * A user message becomes one role-user item whose content is the converted part list, in the
	 * original part order.
	 */
	private static Map<String, Object> buildUserItem(UserMessage user) {
		List<Object> content = buildContentParts(user.content());
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("role", "user");
		item.put("content", content);
		return item;
	}

	/**
	 * Each assistant part becomes its own top-level item, appended in part order. For example, a
	 * message holding text, a tool call and replayable reasoning produces three items.
	 */
	private static void buildAssistantItems(List<Object> items, AssistantMessage assistant) {
		for (ContentPart part : assistant.content()) {
			if (part instanceof TextContent text) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("type", "message");
				item.put("role", "assistant");
				item.put("content", List.of(Map.of("type", "output_text", "text", text.text())));
				items.add(item);
			} else if (part instanceof ToolCall toolCall) {
				String args = toolCall.arguments();
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("type", "function_call");
				item.put("call_id", toolCall.id());
				item.put("name", toolCall.name());
				// An empty argument string is replaced by "{}" so that the call item always
				// carries the text of a JSON object.
				item.put("arguments", args.isEmpty() ? "{}" : args);
				items.add(item);
			} else if (part instanceof ThinkingContent thinking) {
				// Only reasoning carrying a continuity token is replayable; a turn
				// without one is skipped, and text-only reasoning is never synthesized
				// back into a request.
				if (thinking.continuityToken() == null) {
					continue;
				}
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("type", "reasoning");
				// The continuity token is sent as encrypted_content, and the thinking text becomes
				// the single summary entry.
				item.put("encrypted_content", thinking.continuityToken());
				item.put("summary", List.of(Map.of("type", "summary_text", "text", thinking.text())));
				items.add(item);
			}
			// ImageContent / PdfContent on assistant messages are skipped.
		}
	}

	private static Map<String, Object> buildToolResultItem(ToolResultMessage result) {
		// The output depends on the state. Completed with no content parts sends its result value,
		// and Completed with parts sends the converted part list. Failed sends its error, and any
		// other state sends an empty string. The call_id links this output to the function_call
		// item with the same id.
		ToolState state = result.state();
		Object output;
		if (state instanceof ToolState.Completed c) {
			output = c.content().isEmpty() ? c.result() : buildContentParts(c.content());
		} else if (state instanceof ToolState.Failed f) {
			output = f.error();
		} else {
			output = "";
		}
		Map<String, Object> item = new LinkedHashMap<>();
		item.put("type", "function_call_output");
		item.put("call_id", result.toolCallId());
		item.put("output", output);
		return item;
	}

	private static List<Object> buildContentParts(List<ContentPart> parts) {
		List<Object> content = new ArrayList<>(parts.size());
		for (ContentPart part : parts) {
			content.add(buildContentPart(part));
		}
		return content;
	}

	/**
	 * A part of any type not handled here produces an empty map, and that map is still added to
	 * the content list. Images send url() unchanged as image_url. PDFs always use the filename
	 * "document.pdf", and their data is wrapped as a data URL. Example: media type application/pdf
	 * and data X give "data:application/pdf;base64,X".
	 */
	private static Map<String, Object> buildContentPart(ContentPart part) {
		Map<String, Object> block = new LinkedHashMap<>();
		if (part instanceof TextContent text) {
			block.put("type", "input_text");
			block.put("text", text.text());
		} else if (part instanceof ImageContent image) {
			block.put("type", "input_image");
			block.put("image_url", image.url());
		} else if (part instanceof PdfContent pdf) {
			block.put("type", "input_file");
			block.put("filename", "document.pdf");
			block.put("file_data", "data:" + pdf.mediaType() + ";base64," + pdf.data());
		}
		return block;
	}
}
