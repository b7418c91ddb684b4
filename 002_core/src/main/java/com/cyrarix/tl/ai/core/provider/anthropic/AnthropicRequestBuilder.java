/*
 * Converts a provider-neutral request into the streaming JSON body of the Anthropic Messages API.
 * buildRequestJson fills an AnthropicRequest step by step: sampling and thinking options, a cached
 * system block, the conversation, tools, response format and tool choice, and then serializes it
 * with a JsonWriter. The message helpers walk the list once, dropping system messages and
 * compaction markers and merging each run of tool results into one user-role message. Cache
 * markers go on the system prompt, on the end of the stable tool prefix and on the last two
 * user-role positions. Structured output and thinking effort share output_config, so both are
 * written through putOutputConfig, which merges keys.
 */
package com.cyrarix.tl.ai.core.provider.anthropic;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.CompactionMarker;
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
import com.cyrarix.tl.ai.core.provider.DataUris;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.ResponseFormat;
import com.cyrarix.tl.ai.core.provider.ToolChoice;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.AnthropicRequest;
import com.cyrarix.tl.ai.core.provider.chatcompletions.ChatCompletionsRequestBuilder;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to transform {@link ProviderRequest} into JSON, following the Anthropic Messages API.
 */
public final class AnthropicRequestBuilder {

	private AnthropicRequestBuilder() {
		// utility class.
	}

	/**
	 * Transforms a {@link ProviderRequest} into the JSON string.
	 */
	public static String buildRequestJson(ProviderRequest request) throws ProviderException {
		// The option must be a String or absent; when it is absent, every cache marker omits its
		// ttl.
		String cacheTtl = (String) request.modelOptions().get("cacheTtl");
		List<Message> messages = request.messages();

		// Only the last two user-role positions carry a cache breakpoint; the system prompt carries
		// its own.
		int positions = countUserRolePositions(messages);
		// With 5 positions cacheFrom is 3, so ordinals 3 and 4 get markers; with 1 position it is
		// 0; with none it stays 0 and nothing is marked.
		int cacheFrom = positions - Math.min(2, positions);

		AnthropicRequest req = AnthropicRequest.create()
			.setModel(request.model())
			.setMaxTokens(request.maxOutputTokens())
			.setStream(true);

		writeSamplingParams(req, request.modelOptions());
		// Thinking may write output_config before writeResponseFormat does, and the merge in
		// putOutputConfig keeps both keys whatever the order.
		writeThinkingParams(req, request.model(), request.maxOutputTokens(), request.modelOptions());

		// An empty prompt leaves out the system field and therefore its cache marker too.
		if (request.systemPrompt() != null && !request.systemPrompt().isEmpty()) {
			req.setSystem(List.of(buildSystemBlock(request.systemPrompt(), cacheTtl)));
		}

		req.setMessages(buildMessages(messages, cacheFrom, cacheTtl));

		if (!request.tools().isEmpty()) {
			req.setTools(buildTools(request, cacheTtl));
		}
		writeResponseFormat(req, request.responseFormat());
		// A null or AUTO choice sends no tool_choice; REQUIRED becomes "any" and any other choice
		// becomes "none".
		if (request.toolChoice() != null && request.toolChoice() != ToolChoice.AUTO) {
			String choiceType = (request.toolChoice() == ToolChoice.REQUIRED) ? "any" : "none";
			req.setToolChoice(Map.of("type", choiceType));
		}

		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			req.writeTo(json);
		} catch (IOException ex) {
			// A serialization failure is reported with kind UNKNOWN and status 0.
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0,
				"Failed to serialize Anthropic request JSON", ex);
		}
		return buffer.toString();
	}

	private static List<Object> buildTools(ProviderRequest request, String cacheTtl) {
		List<ToolSchema> toolSchemas = request.tools();

		// A breakpoint on the last stable (non-volatile) tool covers that whole stable prefix at once.
		// It is only set when volatile tools actually follow the stable prefix.
		int stableCount = request.stableToolCount();
		// With 5 tools and stableCount 3, index 2 is marked; with stableCount 0 or 5 no tool is
		// marked.
		boolean markStablePrefix = stableCount > 0 && stableCount < toolSchemas.size();

		List<Object> tools = new ArrayList<>();
		for (int i = 0; i < toolSchemas.size(); i++) {
			ToolSchema toolSchema = toolSchemas.get(i);
			Map<String, Object> toolMap = new LinkedHashMap<>();
			toolMap.put("name", toolSchema.name());
			toolMap.put("description", toolSchema.description());
			// The schema is parsed from its JSON text so that it is embedded as an object and not
			// as a quoted string.
			toolMap.put("input_schema", ChatCompletionsRequestBuilder.parseJson(toolSchema.inputSchemaJson()));

			if (markStablePrefix && i == stableCount - 1) {
				toolMap.put("cache_control", buildCacheControl(cacheTtl));
			}
			tools.add(toolMap);
		}
		return tools;
	}

	/**
	 * Counts the messages that are serialized with the {@code "user"} role - user messages and the
	 * groups of consecutive tool results.
	 */
	private static int countUserRolePositions(List<Message> messages) {
		// The counting must match the ordinals that buildMessages assigns, or the markers land on
		// the wrong messages; for example, User, Assistant, ToolResult, ToolResult, Assistant,
		// User gives 3.
		int count = 0;
		for (int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			if (msg instanceof UserMessage) {
				count++;
			} else if (msg instanceof ToolResultMessage) {
				// Consecutive tool results are merged into one user message, so only the first of a
				// run opens a new position.
				boolean first = i == 0 || !(messages.get(i - 1) instanceof ToolResultMessage);
				if (first) {
					count++;
				}
			}
		}
		return count;
	}

	private static List<Object> buildMessages(List<Message> messages, int cacheFrom, String cacheTtl) {
		List<Object> result = new ArrayList<>();
		int userRoleOrdinal = 0;
		// The index is advanced inside each branch; the tool-result branch consumes its whole run
		// at once.
		for (int i = 0; i < messages.size(); ) {
			Message msg = messages.get(i);
			// The system prompt is sent in its own field, and neither type is sent as a message.
			if (msg instanceof SystemMessage || msg instanceof CompactionMarker) {
				i++;
				continue;
			}
			if (msg instanceof UserMessage userMsg) {
				// The post-increment gives each user-role position its ordinal in the same order
				// that countUserRolePositions counts them.
				boolean cacheHere = userRoleOrdinal++ >= cacheFrom;
				Map<String, Object> message = new LinkedHashMap<>();
				message.put("role", "user");
				message.put("content", buildUserContent(userMsg.content(), cacheHere, cacheTtl));
				result.add(message);
				i++;
			} else if (msg instanceof AssistantMessage assistantMsg) {
				Map<String, Object> message = new LinkedHashMap<>();
				message.put("role", "assistant");
				message.put("content", buildAssistantContent(assistantMsg.content()));
				result.add(message);
				i++;
			} else if (msg instanceof ToolResultMessage) {
				boolean cacheHere = userRoleOrdinal++ >= cacheFrom;
				List<Object> content = new ArrayList<>();
				// The whole run of adjacent tool results is collected into one content list, so
				// the request alternates roles the same way the count assumed.
				while (i < messages.size() && messages.get(i) instanceof ToolResultMessage toolResult) {
					// Only the last tool result of the merged user message may carry the marker.
					boolean lastInRun = (i + 1) >= messages.size()
						|| !(messages.get(i + 1) instanceof ToolResultMessage);
					content.add(buildToolResult(toolResult, cacheHere && lastInRun, cacheTtl));
					i++;
				}
				Map<String, Object> message = new LinkedHashMap<>();
				message.put("role", "user");
				message.put("content", content);
				result.add(message);
			}
		}
		return result;
	}

	/**
	 * An empty part list yields empty content and no marker.
	 */
	private static List<Object> buildUserContent(List<ContentPart> parts, boolean cacheHere, String cacheTtl) {
		List<Object> content = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) {
			// One marker on the last part of the message suffices.
			boolean cacheOnThis = cacheHere && (i == parts.size() - 1);
			content.add(buildContentBlock(parts.get(i), cacheOnThis, cacheTtl));
		}
		return content;
	}

	/**
	 * Only text, tool calls and thinking are sent for the assistant; any other part type is
	 * dropped.
	 */
	private static List<Object> buildAssistantContent(List<ContentPart> parts) {
		List<Object> content = new ArrayList<>();
		for (ContentPart part : parts) {
			if (part instanceof TextContent textPart) {
				content.add(Map.of("type", "text", "text", textPart.text()));
			} else if (part instanceof ToolCall toolPart) {
				String argumentsString = toolPart.arguments();
				Map<String, Object> toolBlock = new LinkedHashMap<>();
				toolBlock.put("type", "tool_use");
				toolBlock.put("id", toolPart.id());
				toolBlock.put("name", toolPart.name());
				// Empty arguments are sent as an empty object, because input must be a JSON
				// object.
				toolBlock.put("input", ChatCompletionsRequestBuilder.parseJson(argumentsString.isEmpty() ? "{}" : argumentsString));
				content.add(toolBlock);
			} else if (part instanceof ThinkingContent thinkingPart) {
				Map<String, Object> thinkingBlock = new LinkedHashMap<>();
				thinkingBlock.put("type", "thinking");
				thinkingBlock.put("thinking", thinkingPart.text());
				// The signature is added only when a continuity token was recorded for the
				// thinking part.
				if (thinkingPart.continuityToken() != null) {
					thinkingBlock.put("signature", thinkingPart.continuityToken());
				}
				content.add(thinkingBlock);
			}
		}
		return content;
	}

	private static Map<String, Object> buildToolResult(ToolResultMessage toolResult, boolean cacheHere, String cacheTtl) {
		ToolState state = toolResult.state();
		// A state that is neither completed nor failed is sent as empty content without an error
		// flag.
		Object contentValue = "";
		boolean isError = false;

		if (state instanceof ToolState.Completed completed) {
			// Rich content parts become a list of blocks; otherwise the plain result string is
			// sent.
			contentValue = !completed.content().isEmpty() ? buildToolResultContent(completed.content(), cacheTtl) : completed.result();
		} else if (state instanceof ToolState.Failed failed) {
			contentValue = failed.error();
			isError = true;
		}

		Map<String, Object> toolResultBlock = new LinkedHashMap<>();
		toolResultBlock.put("type", "tool_result");
		toolResultBlock.put("tool_use_id", toolResult.toolCallId());
		toolResultBlock.put("content", contentValue);
		if (isError) {
			toolResultBlock.put("is_error", true);
		}
		if (cacheHere) {
			toolResultBlock.put("cache_control", buildCacheControl(cacheTtl));
		}
		return toolResultBlock;
	}

	private static List<Object> buildToolResultContent(List<ContentPart> parts, String cacheTtl) {
		List<Object> content = new ArrayList<>(parts.size());
		for (ContentPart part : parts) {
			// Parts inside a tool result never carry a marker; the marker goes on the enclosing
			// tool_result block.
			content.add(buildContentBlock(part, false, cacheTtl));
		}
		return content;
	}

	private static Map<String, Object> buildContentBlock(ContentPart part, boolean cacheOnThis, String cacheTtl) {
		Map<String, Object> block = new LinkedHashMap<>();
		if (part instanceof TextContent textPart) {
			block.put("type", "text");
			block.put("text", textPart.text());
		} else if (part instanceof ImageContent imagePart) {
			block.put("type", "image");
			block.put("source", buildImageSource(imagePart));
		} else if (part instanceof PdfContent pdfPart) {
			block.put("type", "document");
			Map<String, Object> source = new LinkedHashMap<>();
			source.put("type", "base64");
			source.put("media_type", pdfPart.mediaType());
			source.put("data", pdfPart.data());
			block.put("source", source);
		}
		if (cacheOnThis) {
			block.put("cache_control", buildCacheControl(cacheTtl));
		}
		return block;
	}

	private static Map<String, Object> buildImageSource(ImageContent imagePart) {
		Map<String, Object> source = new LinkedHashMap<>();
		// A data URI is sent inline as base64 together with the part's media type, using only the
		// payload after the header.
		if (imagePart.url().startsWith("data:")) {
			source.put("type", "base64");
			source.put("media_type", imagePart.mediaType());
			source.put("data", DataUris.base64Payload(imagePart.url()));
		} else {
			// Other URLs are passed on for the provider to fetch the image itself.
			source.put("type", "url");
			source.put("url", imagePart.url());
		}
		return source;
	}

	private static Map<String, Object> buildSystemBlock(String systemPrompt, String cacheTtl) {
		Map<String, Object> systemBlock = new LinkedHashMap<>();
		systemBlock.put("type", "text");
		systemBlock.put("text", systemPrompt);
		// The system prompt is always marked, independent of the message breakpoints.
		systemBlock.put("cache_control", buildCacheControl(cacheTtl));
		return systemBlock;
	}

	private static Map<String, Object> buildCacheControl(String cacheTtl) {
		Map<String, Object> cacheControl = new LinkedHashMap<>();
		cacheControl.put("type", "ephemeral");
		// Without a ttl the provider's default applies.
		if (cacheTtl != null && !cacheTtl.isEmpty()) {
			cacheControl.put("ttl", cacheTtl);
		}
		return cacheControl;
	}

	private static void writeResponseFormat(AnthropicRequest req, ResponseFormat responseFormat)
			throws ProviderException {
		// A missing format or plain text adds nothing to the request.
		if (responseFormat == null || responseFormat.kind() == ResponseFormat.Kind.TEXT) {
			return;
		}
		if (responseFormat.kind() == ResponseFormat.Kind.JSON) {
			throw new ProviderException(ProviderException.Kind.INVALID_REQUEST, 0,
				"Anthropic has no untyped JSON mode. Pass a JSON schema as the response format "
					+ "(a map with a 'schema') to get a structured answer.");
		}
		// Any remaining kind is sent as a JSON schema taken from the format.
		Map<String, Object> format = new LinkedHashMap<>();
		format.put("type", "json_schema");
		format.put("schema", responseFormat.schema());
		putOutputConfig(req, "format", format);
	}

	/**
	 * Adds one key to the {@code output_config} object. Structured output and thinking effort are
	 * separate fields of the same object, so writing either of them must not lose the other.
	 */
	private static void putOutputConfig(AnthropicRequest req, String key, Object value) {
		// A new map is built from the existing one and then replaced, so a key already written by
		// the other feature survives; keys are turned into strings while they are copied.
		Map<String, Object> outputConfig = new LinkedHashMap<>();
		if (req.getOutputConfig() instanceof Map<?, ?> existing) {
			existing.forEach((k, v) -> outputConfig.put(String.valueOf(k), v));
		}
		outputConfig.put(key, value);
		req.setOutputConfig(outputConfig);
	}

	/**
	 * Opts the model into returning its thinking.
	 *
	 * <p>
	 * Without an explicit effort, summarized adaptive thinking is requested only for the models that
	 * think unasked, see {@link #thinksUnasked(String)}. An explicit effort switches the model into
	 * the thinking mode it offers.
	 * </p>
	 */
	private static void writeThinkingParams(AnthropicRequest req, String model, int maxOutputTokens,
			Map<String, Object> modelOptions) {
		// The option is read under the key thinking_effort, and its value is used through
		// toString.
		Object thinkingEffort = modelOptions.get("thinking_effort");
		if (thinkingEffort == null) {
			// Models outside the thinksUnasked set get no thinking field unless an effort is
			// given.
			if (thinksUnasked(model)) {
				req.setThinking(adaptiveThinking());
			}
			return;
		}

		if (requiresBudgetTokens(model)) {
			// For example, "low" with 8000 max tokens gives a budget of 2000.
			int budgetTokens = effortToBudgetTokens(thinkingEffort.toString(), maxOutputTokens);
			req.setThinking(Map.of("type", "enabled", "budget_tokens", budgetTokens));
		} else {
			// Adaptive thinking, with "effort" steering how much it spends.
			req.setThinking(adaptiveThinking());
			// Adaptive mode takes its effort from output_config instead of from a token budget.
			putOutputConfig(req, "effort", thinkingEffort.toString());
		}
	}

	private static Map<String, Object> adaptiveThinking() {
		Map<String, Object> thinking = new LinkedHashMap<>();
		thinking.put("type", "adaptive");
		thinking.put("display", "summarized");
		return thinking;
	}

	/**
	 * Whether the model returns thinking without an explicit request to do so.
	 *
	 * <p>
	 * This holds for Opus and Sonnet from generation 5 on, and for all fable and mythos models.
	 * </p>
	 */
	static boolean thinksUnasked(String model) {
		// A name matching either substring is accepted before the generation check, whatever its
		// number.
		if (model.contains("fable") || model.contains("mythos")) {
			return true;
		}
		Matcher generation = MODEL_GENERATION.matcher(model);
		// "claude-sonnet-5" yields 5 and returns true; "claude-opus-4-1" yields 4 and returns
		// false; a name without opus- or sonnet- followed by digits returns false.
		return generation.find() && Integer.parseInt(generation.group(1)) >= 5;
	}

	/**
	 * Captures the whole digit run after "opus-" or "sonnet-", which must be followed by a
	 * non-digit or the end of the name.
	 */
	private static final Pattern MODEL_GENERATION = Pattern.compile("(?:opus|sonnet)-(\\d+)(?:\\D|$)");

	/** Haiku models only accept a fixed token budget for thinking. */
	private static boolean requiresBudgetTokens(String model) {
		// Any name containing "haiku" is matched, regardless of generation.
		return model.contains("haiku");
	}

	private static int effortToBudgetTokens(String effort, int maxOutputTokens) {
		// An unknown effort string falls back to the medium fraction.
		double fraction = switch (effort) {
			case "low" -> 0.25;
			case "medium" -> 0.5;
			case "high" -> 0.75;
			case "max" -> 1.0;
			default -> 0.5;
		};
		// The floor of 1024 applies to small outputs: "low" with 2000 max tokens gives 500, which
		// is raised to 1024.
		return Math.max(1024, (int) (maxOutputTokens * fraction));
	}

	private static void writeSamplingParams(AnthropicRequest req, Map<String, Object> modelOptions) {
		// Values are parsed from their toString form, so numbers and numeric strings both work,
		// and a non-numeric value throws NumberFormatException.
		Object temperature = modelOptions.get("temperature");
		if (temperature != null) {
			req.setTemperature(Double.parseDouble(temperature.toString()));
		}
		// The keys are read exactly as written, topP in camel case but top_k with an underscore.
		Object topP = modelOptions.get("topP");
		if (topP != null) {
			req.setTopP(Double.parseDouble(topP.toString()));
		}
		Object topK = modelOptions.get("top_k");
		if (topK != null) {
			req.setTopK(Long.parseLong(topK.toString()));
		}
	}
}
