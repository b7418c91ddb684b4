/*
 * Turns a streamed reply of the Responses endpoint into the handler's StreamEvents and builds the
 * final content through a ContentBlockAccumulator. The overridden hooks of
 * AbstractStreamingProvider supply the path and request JSON, read the event stream in
 * processStream, and turn an error response into a ProviderException. processStream sends
 * StreamStart first, keeps the response id and model from lifecycle events, and opens, fills and
 * closes one block per output index. Unless reading throws, it finishes with one MessageComplete
 * or one Error.
 */
package com.cyrarix.tl.ai.core.provider.openai;

import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.AbstractStreamingProvider;
import com.cyrarix.tl.ai.core.provider.ContentBlockAccumulator;
import com.cyrarix.tl.ai.core.provider.ErrorClassifier;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.SSEReader;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;
import com.cyrarix.tl.ai.core.provider.openai.messages.FunctionCallArgsDeltaEvent;
import com.cyrarix.tl.ai.core.provider.openai.messages.OpenAIEventEnvelope;
import com.cyrarix.tl.ai.core.provider.openai.messages.OutputItemEvent;
import com.cyrarix.tl.ai.core.provider.openai.messages.OutputItemInfo;
import com.cyrarix.tl.ai.core.provider.openai.messages.ResponseInfo;
import com.cyrarix.tl.ai.core.provider.openai.messages.ResponseLifecycleEvent;
import com.cyrarix.tl.ai.core.provider.openai.messages.TextDeltaEvent;
import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Provider for the OpenAI Responses API, streamed as server-sent events.
 */
public class OpenAIResponsesProvider extends AbstractStreamingProvider {

	/** The catalog id stamped on the reasoning of this provider. */
	static final String PROVIDER_ID = "openai";

	/**
	 * Creates a {@link OpenAIResponsesProvider}.
	 */
	public OpenAIResponsesProvider(String apiKey, String baseUrl, int connectTimeoutSeconds,
			int requestTimeoutSeconds, Map<String, String> customHeaders) {
		// The connect timeout goes into the HTTP client, while the request timeout becomes a
		// Duration of that many seconds.
		super(apiKey, baseUrl, defaultHttpClient(connectTimeoutSeconds), Duration.ofSeconds(requestTimeoutSeconds),
			customHeaders);
	}

	@Override
	protected String endpointPath(ProviderRequest request) {
		// The path does not depend on the request.
		return "/v1/responses";
	}

	@Override
	protected String buildRequestJson(ProviderRequest request) throws ProviderException {
		return OpenAIResponsesRequestBuilder.buildRequestJson(request);
	}

	@Override
	protected void processStream(InputStream input, StreamHandler handler) throws IOException, ProviderException {
		ContentBlockAccumulator accumulator = new ContentBlockAccumulator();
		// The id and model stay null if no created or in-progress event carries a response.
		String id = null;
		String model = null;
		// Set by any function call item, and read only to choose the finish reason.
		boolean toolCalls = false;
		handler.onEvent(new StreamEvent.StreamStart());
		try (SSEReader sse = new SSEReader(input)) {
			SSEReader.Event event;
			while ((event = sse.next()) != null) {
				String data = event.data();
				// Empty data and the "[DONE]" marker never reach the JSON reader.
				if (data == null || data.isEmpty() || "[DONE]".equals(data)) {
					continue;
				}
				String type;
				try (JsonReader json = jsonReader(data)) {
					type = OpenAIEventEnvelope.readOpenAIEventEnvelope(json).getType();
				}
				// A fresh reader is needed because reading the envelope for its type has already
				// used up the first one.
				try (JsonReader json = jsonReader(data)) {
					switch (type) {
						case "response.created", "response.in_progress" -> {
							ResponseInfo response = ResponseLifecycleEvent.readResponseLifecycleEvent(json).getResponse();
							if (response != null) {
								id = response.getId();
								model = response.getModel();
							}
						}
						case "response.output_item.added" -> {
							OutputItemEvent added = OutputItemEvent.readOutputItemEvent(json);
							OutputItemInfo item = added.getItem();
							int index = added.getOutputIndex();
							// An item with no body counts as "" and is ignored like any other
							// unknown item type.
							switch (item == null ? "" : item.getType()) {
								case "message" -> {
									// The block type strings set here are the ones getBlockType
									// returns when the item is done.
									accumulator.addBlock(index, "text", null, null);
									handler.onEvent(new StreamEvent.TextStart(index));
								}
								case "reasoning" -> {
									accumulator.addBlock(index, "thinking", null, null);
									handler.onEvent(new StreamEvent.ThinkingStart(index));
								}
								case "function_call" -> {
									toolCalls = true;
									accumulator.addBlock(index, "tool_use", item.getCallId(), item.getName());
									handler.onEvent(new StreamEvent.ToolCallStart(index, item.getCallId(), item.getName()));
								}
								default -> {
									// Other items are not collected.
								}
							}
						}
						case "response.output_text.delta" -> {
							TextDeltaEvent delta = TextDeltaEvent.readTextDeltaEvent(json);
							accumulator.appendText(delta.getOutputIndex(), delta.getDelta());
							handler.onEvent(new StreamEvent.TextDelta(delta.getOutputIndex(), delta.getDelta()));
						}
						// Both the summary and the full reasoning text are streamed as thinking,
						// into the block opened for a reasoning item.
						case "response.reasoning_summary_text.delta", "response.reasoning_text.delta" -> {
							TextDeltaEvent delta = TextDeltaEvent.readTextDeltaEvent(json);
							accumulator.appendText(delta.getOutputIndex(), delta.getDelta());
							handler.onEvent(new StreamEvent.ThinkingDelta(delta.getOutputIndex(), delta.getDelta()));
						}
						case "response.function_call_arguments.delta" -> {
							FunctionCallArgsDeltaEvent delta = FunctionCallArgsDeltaEvent.readFunctionCallArgsDeltaEvent(json);
							accumulator.appendArguments(delta.getOutputIndex(), delta.getDelta());
							handler.onEvent(new StreamEvent.ToolCallDelta(delta.getOutputIndex(), delta.getDelta()));
						}
						case "response.output_item.done" -> {
							OutputItemEvent done = OutputItemEvent.readOutputItemEvent(json);
							int index = done.getOutputIndex();
							// Items that were never added as blocks have no type here, so they get
							// no end event.
							String blockType = accumulator.getBlockType(index);
							if ("text".equals(blockType)) {
								handler.onEvent(new StreamEvent.TextEnd(index));
							} else if ("thinking".equals(blockType)) {
								// A done event without an item yields "", which the next line
								// turns into null just like an empty token.
								String token = done.getItem() == null ? "" : done.getItem().getEncryptedContent();
								// An item without encrypted content has none to replay.
								accumulator.setContinuityToken(index, token == null || token.isEmpty() ? null : token);
								handler.onEvent(new StreamEvent.ThinkingEnd(index));
							} else if ("tool_use".equals(blockType)) {
								handler.onEvent(new StreamEvent.ToolCallEnd(index));
							}
						}
						case "response.completed", "response.incomplete" -> {
							ResponseInfo response = ResponseLifecycleEvent.readResponseLifecycleEvent(json).getResponse();
							// An incomplete response is max_tokens even if it called tools; a
							// completed one with a function call is tool_use, and any other
							// completed one is end_turn.
							String finishReason = "response.incomplete".equals(type) ? "max_tokens"
								: toolCalls ? "tool_use" : "end_turn";
							handler.onEvent(new StreamEvent.MessageComplete(id, model, finishReason,
								usage(response == null ? null : response.getUsage()),
								accumulator.buildContentParts(PROVIDER_ID)));
							// Returning stops reading, so later events are ignored and the
							// trailing error is not sent.
							return;
						}
						case "response.failed", "error" -> {
							// The raw data is the fallback: field finds nothing in a String, so
							// the message then becomes the whole payload.
							Object error = data;
							if ("error".equals(type)) {
								error = JsonTree.parseValue(data);
							} else {
								ResponseInfo response = ResponseLifecycleEvent.readResponseLifecycleEvent(json).getResponse();
								if (response != null && response.getError() != null) {
									error = response.getError();
								}
							}
							String code = field(error, "code");
							String message = field(error, "message");
							handler.onEvent(new StreamEvent.Error(message == null ? data : message,
								ErrorClassifier.classify(code, 0, message)));
							return;
						}
						default -> {
							// Other events carry nothing the answer needs.
						}
					}
				}
			}
		}
		// Reached only when the stream ends before any completed, incomplete, failed or error
		// event.
		handler.onEvent(new StreamEvent.Error("The Responses stream ended without a final response.",
			ProviderException.Kind.UNKNOWN));
	}

	/**
	 * The usage of a {@code usage} object; the output count includes the reasoning tokens.
	 */
	private static TokenUsage usage(Object usage) {
		// Missing counts read as 0, so a null usage gives all zeros; the prompt count is passed
		// with its cached part still included.
		return TokenUsage.fromCacheInclusivePrompt(number(usage, "input_tokens"),
			number(usage, "input_tokens_details", "cached_tokens"), number(usage, "output_tokens"),
			number(usage, "output_tokens_details", "reasoning_tokens"));
	}

	/**
	 * Walks the keys through nested maps, so ("input_tokens_details", "cached_tokens") reads
	 * usage.input_tokens_details.cached_tokens; a missing key or a non-map gives null, and the
	 * result is then 0.
	 */
	private static int number(Object json, String... path) {
		for (String key : path) {
			json = json instanceof Map<?, ?> map ? map.get(key) : null;
		}
		return json instanceof Number number ? number.intValue() : 0;
	}

	private static String field(Object json, String key) {
		Object value = json instanceof Map<?, ?> map ? map.get(key) : null;
		// toString turns a numeric code into its text, so it can still be classified.
		return value == null ? null : value.toString();
	}

	@Override
	protected void handleErrorResponse(HttpResponse<InputStream> response) throws ProviderException {
		int status = response.statusCode();
		String body = drainResponseBody(response);
		Object error = null;
		try {
			// A body that is not JSON leaves error null, so field finds nothing and the body
			// becomes the message.
			error = JsonTree.parseValue(body);
		} catch (IOException | RuntimeException ex) {
			// Not a JSON error: the body is the message.
		}
		// The error object is unwrapped when the body nests it under an "error" key.
		if (error instanceof Map<?, ?> map && map.containsKey("error")) {
			error = map.get("error");
		}
		String message = field(error, "message");
		if (message == null) {
			message = body;
		}
		// The kind comes from the code, the status and the message; the retry delay and the
		// request id are taken from the response headers.
		throw new ProviderException(ErrorClassifier.classify(field(error, "code"), status, message), status, message,
			parseRetryAfter(response.headers()), response.headers().firstValue("x-request-id").orElse(null));
	}
}
