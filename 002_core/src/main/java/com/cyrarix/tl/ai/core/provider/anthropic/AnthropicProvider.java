/*
 * Streams an answer from the Anthropic Messages API. The overridden hooks give the path, the
 * headers and the JSON body of the request. processStream reads the server-sent events and
 * forwards block starts, deltas and stops to the handler as StreamEvents, while a
 * ContentBlockAccumulator collects the same blocks by index. The stream ends with one
 * MessageComplete on message_stop, or one Error on an error event or an early end.
 * handleErrorResponse turns a failed HTTP answer into a ProviderException.
 */
package com.cyrarix.tl.ai.core.provider.anthropic;

import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.AbstractStreamingProvider;
import com.cyrarix.tl.ai.core.provider.ContentBlockAccumulator;
import com.cyrarix.tl.ai.core.provider.ErrorClassifier;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.SSEReader;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.ContentBlockDeltaEvent;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.ContentBlockInfo;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.ContentBlockStartEvent;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.ContentBlockStopEvent;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.DeltaInfo;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.MessageDeltaEvent;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.MessageInfo;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.MessageStartEvent;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.StreamErrorEvent;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.StreamErrorInfo;
import com.cyrarix.tl.ai.core.provider.anthropic.messages.UsageInfo;

import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Provider for the Anthropic Messages API, streamed as server-sent events.
 */
public class AnthropicProvider extends AbstractStreamingProvider {

	/** The catalog id stamped on the reasoning of this provider. */
	static final String PROVIDER_ID = "anthropic";

	/**
	 * Creates a {@link AnthropicProvider}.
	 */
	public AnthropicProvider(String apiKey, String baseUrl, int connectTimeoutSeconds, int requestTimeoutSeconds,
			Map<String, String> customHeaders) {
		// The request timeout in seconds becomes a Duration, and the connect timeout goes into the
		// HTTP client.
		super(apiKey, baseUrl, defaultHttpClient(connectTimeoutSeconds), Duration.ofSeconds(requestTimeoutSeconds),
			customHeaders);
	}

	@Override
	protected String endpointPath(ProviderRequest request) {
		return "/v1/messages";
	}

	@Override
	protected void addAuthHeaders(HttpRequest.Builder builder) {
		// With a null or blank key no key header is sent, but the version header is added to every
		// request.
		if (_apiKey != null && !_apiKey.isBlank()) {
			builder.header("x-api-key", _apiKey);
		}
		builder.header("anthropic-version", "2023-06-01");
	}

	@Override
	protected String buildRequestJson(ProviderRequest request) throws ProviderException {
		return AnthropicRequestBuilder.buildRequestJson(request);
	}

	@Override
	protected void processStream(InputStream input, StreamHandler handler) throws IOException, ProviderException {
		ContentBlockAccumulator accumulator = new ContentBlockAccumulator();
		String id = null;
		String model = null;
		// This stays the finish reason unless a message_delta reports a stop reason.
		String finishReason = "end_turn";
		// Starting with an empty usage means usage() never gets a null start, even if
		// message_start carries no usage.
		UsageInfo startUsage = UsageInfo.create();
		UsageInfo endUsage = null;
		// StreamStart goes out before any event is read, so the handler sees it even when the
		// stream fails at once.
		handler.onEvent(new StreamEvent.StreamStart());
		try (SSEReader sse = new SSEReader(input)) {
			SSEReader.Event event;
			while ((event = sse.next()) != null) {
				String data = event.data();
				// The switch dispatches on the event name, so events without a name or without
				// data cannot be handled and are skipped.
				if (data == null || data.isEmpty() || event.event() == null) {
					continue;
				}
				try (JsonReader json = jsonReader(data)) {
					switch (event.event()) {
						case "message_start" -> {
							MessageInfo message = MessageStartEvent.readMessageStartEvent(json).getMessage();
							if (message != null) {
								id = message.getId();
								model = message.getModel();
								if (message.hasUsage()) {
									startUsage = message.getUsage();
								}
							}
						}
						case "content_block_start" -> {
							ContentBlockStartEvent start = ContentBlockStartEvent.readContentBlockStartEvent(json);
							ContentBlockInfo block = start.getContentBlock();
							int index = start.getIndex();
							// A missing block maps to "", which falls to the default case.
							String type = block == null ? "" : block.getType();
							switch (type) {
								case "text" -> handler.onEvent(new StreamEvent.TextStart(index));
								case "thinking" -> handler.onEvent(new StreamEvent.ThinkingStart(index));
								case "tool_use" -> handler.onEvent(
									new StreamEvent.ToolCallStart(index, block.getId(), block.getName()));
								// This continue moves on to the next SSE event, and the JsonReader
								// is still closed. The block is never added, so its later deltas
								// and stop find no block in the accumulator and are dropped.
								default -> {
									// Blocks of other types are not collected.
									continue;
								}
							}
							accumulator.addBlock(index, type, block.getId(), block.getName());
						}
						case "content_block_delta" -> {
							ContentBlockDeltaEvent delta = ContentBlockDeltaEvent.readContentBlockDeltaEvent(json);
							DeltaInfo info = delta.getDelta();
							int index = delta.getIndex();
							switch (info == null ? "" : info.getType()) {
								case "text_delta" -> {
									accumulator.appendText(index, info.getText());
									handler.onEvent(new StreamEvent.TextDelta(index, info.getText()));
								}
								case "thinking_delta" -> {
									accumulator.appendText(index, info.getThinking());
									handler.onEvent(new StreamEvent.ThinkingDelta(index, info.getThinking()));
								}
								case "input_json_delta" -> {
									accumulator.appendArguments(index, info.getPartialJson());
									handler.onEvent(new StreamEvent.ToolCallDelta(index, info.getPartialJson()));
								}
								// A signature produces no stream event. It is only stored as the
								// continuity token of its reasoning block.
								case "signature_delta" -> accumulator.setContinuityToken(index, info.getSignature());
								default -> {
									// Unknown deltas are skipped.
								}
							}
						}
						case "content_block_stop" -> {
							int index = ContentBlockStopEvent.readContentBlockStopEvent(json).getIndex();
							// The stop event carries only an index, so the kind of end event comes
							// from the type recorded at the block's start.
							String type = accumulator.getBlockType(index);
							if ("text".equals(type)) {
								handler.onEvent(new StreamEvent.TextEnd(index));
							} else if ("thinking".equals(type)) {
								handler.onEvent(new StreamEvent.ThinkingEnd(index));
							} else if ("tool_use".equals(type)) {
								handler.onEvent(new StreamEvent.ToolCallEnd(index));
							}
						}
						case "message_delta" -> {
							MessageDeltaEvent delta = MessageDeltaEvent.readMessageDeltaEvent(json);
							if (delta.hasDelta() && delta.getDelta().getStopReason() != null) {
								String reason = delta.getDelta().getStopReason();
								// stop_sequence is reported as end_turn, and other reasons such as
								// max_tokens pass through unchanged.
								finishReason = "stop_sequence".equals(reason) ? "end_turn" : reason;
							}
							if (delta.hasUsage()) {
								// If several deltas carry usage, the last one wins.
								endUsage = delta.getUsage();
							}
						}
						case "message_stop" -> {
							handler.onEvent(new StreamEvent.MessageComplete(id, model, finishReason,
								usage(startUsage, endUsage), accumulator.buildContentParts(PROVIDER_ID)));
							return;
						}
						case "error" -> {
							StreamErrorInfo error = StreamErrorEvent.readStreamErrorEvent(json).getError();
							// Without a parsed error object, the raw data becomes the message.
							// Status 0 makes classify judge by type and text alone, e.g.
							// overloaded_error gives OVERLOADED.
							String message = error == null ? data : error.getMessage();
							handler.onEvent(new StreamEvent.Error(message,
								ErrorClassifier.classify(error == null ? null : error.getType(), 0, message)));
							return;
						}
						default -> {
							// ping and unknown events.
						}
					}
				}
			}
		}
		// Reached only when the events run out before a message_stop or an error event.
		handler.onEvent(new StreamEvent.Error("The Anthropic stream ended without message_stop.",
			ProviderException.Kind.UNKNOWN));
	}

	/**
	 * The usage of the answer: the prompt counts from {@code message_start}, the output count from
	 * the last {@code message_delta}, which may also restate the prompt counts.
	 */
	private static TokenUsage usage(UsageInfo start, UsageInfo end) {
		// Without a message_delta usage, the output count also comes from message_start.
		if (end == null) {
			end = start;
		}
		// Each prompt count takes the larger of the two values, e.g. 120 input tokens at start and
		// 0 at the end give 120. The third count is always 0.
		return new TokenUsage(
			Math.max(start.getInputTokens(), end.getInputTokens()),
			end.getOutputTokens(),
			0,
			Math.max(start.getCacheReadInputTokens(), end.getCacheReadInputTokens()),
			Math.max(start.getCacheCreationInputTokens(), end.getCacheCreationInputTokens()));
	}

	@Override
	protected void handleErrorResponse(HttpResponse<InputStream> response) throws ProviderException {
		int status = response.statusCode();
		String body = drainResponseBody(response);
		String type = null;
		String message = body;
		// The body may not be JSON. A failed parse keeps the whole body as the message and the
		// type as null.
		try (JsonReader json = jsonReader(body)) {
			StreamErrorInfo error = StreamErrorEvent.readStreamErrorEvent(json).getError();
			if (error != null) {
				type = error.getType();
				message = error.getMessage();
			}
		} catch (IOException | RuntimeException ex) {
			// Not a JSON error: the body is the message.
		}
		// 529 maps straight to OVERLOADED. Other statuses go through classify, e.g. 429 gives
		// RATE_LIMITED, and a 400 whose message says "too long" gives CONTEXT_WINDOW_EXCEEDED.
		ProviderException.Kind kind = status == 529 ? ProviderException.Kind.OVERLOADED
			: ErrorClassifier.classify(type, status, message);
		// The retry hint comes from the response headers, and the request-id header is kept so the
		// failure can be traced on the server.
		throw new ProviderException(kind, status, message, parseRetryAfter(response.headers()),
			response.headers().firstValue("request-id").orElse(null));
	}
}
