/*
 * Streams a chat completion from Bedrock's converse-stream endpoint and turns its binary event
 * frames into the provider-neutral StreamEvent sequence. The overridden hooks supply the URL path,
 * the event-stream Accept header, the request body from BedrockConverseRequestBuilder and the
 * mapping of failed responses to ProviderException. processStream reads frames from
 * EventStreamReader, dispatches on the :event-type header, keeps text and tool-call blocks in a
 * ContentBlockAccumulator keyed by contentBlockIndex, and on a normal end of stream emits exactly
 * one MessageComplete, while an exception frame ends it with an Error event instead. Each small
 * parser reopens the payload JSON, walks it for one field and returns a default on any failure.
 */
package com.cyrarix.tl.ai.core.provider.bedrock;

import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.AbstractStreamingProvider;
import com.cyrarix.tl.ai.core.provider.ContentBlockAccumulator;
import com.cyrarix.tl.ai.core.provider.ErrorClassifier;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;

import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provider adapter for the AWS Bedrock Converse Streaming API.
 *
 * <p>
 * Uses the {@code /model/{modelId}/converse-stream} endpoint with the
 * AWS event-stream binary framing protocol. Response events are binary-framed
 * JSON messages (see {@link EventStreamReader}) with event types like
 * {@code contentBlockDelta}, {@code messageStop}, and {@code metadata}.
 * </p>
 */
public class BedrockConverseProvider extends AbstractStreamingProvider {

	/**
	 * Passed to accumulator.buildContentParts when the final content parts are assembled.
	 */
	private static final String PROVIDER_ID = "bedrock";

	/** Creates a provider using default HTTP settings. */
	public BedrockConverseProvider(String apiKey, String baseUrl) {
		this(apiKey, baseUrl, defaultHttpClient());
	}

	/** Creates a provider with a custom {@link HttpClient}. */
	public BedrockConverseProvider(String apiKey, String baseUrl, HttpClient httpClient) {
		super(apiKey, baseUrl, httpClient);
	}

	/** Creates a provider with full configuration options. */
	public BedrockConverseProvider(String apiKey, String baseUrl, int connectTimeoutSeconds,
			int requestTimeoutSeconds, Map<String, String> customHeaders) {
		super(apiKey, baseUrl, defaultHttpClient(connectTimeoutSeconds),
			Duration.ofSeconds(requestTimeoutSeconds), customHeaders);
	}

	@Override
	protected String endpointPath(ProviderRequest request) {
		// The model id is form-encoded so characters such as ':' or '/' cannot split the path;
		// e.g. model "a:b" gives /model/a%3Ab/converse-stream.
		return "/model/" + URLEncoder.encode(request.model(), StandardCharsets.UTF_8)
			+ "/converse-stream";
	}

	@Override
	protected String acceptHeader() {
		return "application/vnd.amazon.eventstream";
	}

	@Override
	protected String buildRequestJson(ProviderRequest request) throws ProviderException {
		return BedrockConverseRequestBuilder.buildRequestJson(request);
	}

	@Override
	protected void processStream(InputStream input, StreamHandler handler)
			throws IOException, ProviderException {
		// Defaults used when messageStop or metadata never arrive: finish reason end_turn and all
		// token counts zero.
		String finishReason = "end_turn";
		int inputTokens = 0;
		int outputTokens = 0;
		int cacheReadTokens = 0;
		int cacheWriteTokens = 0;
		// Set by the first metadata frame and checked again after the loop, so MessageComplete is
		// never emitted twice.
		boolean metadataReceived = false;

		ContentBlockAccumulator accumulator = new ContentBlockAccumulator();
		// Text blocks are not opened by contentBlockStart here, so this set records which indices
		// already got addBlock and TextStart; tool blocks are opened at their start frame instead.
		Set<Integer> openedTextBlocks = new HashSet<>();

		// StreamStart is sent before any frame is read, so the handler sees it even when the first
		// frame is an exception.
		handler.onEvent(new StreamEvent.StreamStart());

		try (EventStreamReader reader = new EventStreamReader(input)) {
			EventStreamReader.Message message;
			while ((message = reader.next()) != null) {
				Map<String, String> headers = message.headers();
				String messageType = headers.get(":message-type");

				// Handle exception frames
				if ("exception".equals(messageType) || headers.containsKey(":exception-type")) {
					String errorMsg = message.payloadString();
					// Classified by the exception type, so a throttling frame is retried.
					handler.onEvent(new StreamEvent.Error(errorMsg,
						ErrorClassifier.classify(headers.get(":exception-type"), 0, errorMsg)));
					return;
				}

				// Frames without an :event-type header are skipped without any effect.
				String eventType = headers.get(":event-type");
				if (eventType == null) {
					continue;
				}

				switch (eventType) {
					case "contentBlockStart": {
						String payload = message.payloadString();
						// parseContentBlockIndex falls back to 0, so a payload lacking the index
						// is treated as block 0.
						int blockIndex = parseContentBlockIndex(payload);

						// Check for toolUse start
						String[] toolInfo = parseToolUseStartBlock(payload);
						// Only tool-use starts are registered; a start frame for any other block
						// is ignored, and a text block is opened later by its first non-empty
						// delta.
						if (toolInfo != null) {
							accumulator.addBlock(blockIndex, "tool_use", toolInfo[0], toolInfo[1]);
							handler.onEvent(new StreamEvent.ToolCallStart(blockIndex, toolInfo[0], toolInfo[1]));
						}
						break;
					}
					case "contentBlockDelta": {
						String payload = message.payloadString();
						int blockIndex = parseContentBlockIndex(payload);

						// Check for text delta
						String text = parseTextDelta(payload);
						// Empty text counts as no text delta and falls through to the tool-use
						// check, which finds no toolUse member in a text delta, so such a frame
						// produces no event.
						if (text != null && !text.isEmpty()) {
							if (!openedTextBlocks.contains(blockIndex)) {
								accumulator.addBlock(blockIndex, "text", null, null);
								handler.onEvent(new StreamEvent.TextStart(blockIndex));
								openedTextBlocks.add(blockIndex);
							}
							accumulator.appendText(blockIndex, text);
							handler.onEvent(new StreamEvent.TextDelta(blockIndex, text));
							// Leaving the case here keeps a text frame from also being examined as
							// a tool-use delta.
							break;
						}

						// Check for toolUse delta
						String inputDelta = parseToolUseDelta(payload);
						if (inputDelta != null) {
							// Argument fragments are appended in arrival order, so the accumulator
							// ends up with the concatenated tool input.
							accumulator.appendArguments(blockIndex, inputDelta);
							handler.onEvent(new StreamEvent.ToolCallDelta(blockIndex, inputDelta));
						}
						break;
					}
					case "contentBlockStop": {
						String payload = message.payloadString();
						int blockIndex = parseContentBlockIndex(payload);

						// A null type means the index was never opened, e.g. a text block that
						// only received empty deltas, so no end event is sent for it.
						String blockType = accumulator.getBlockType(blockIndex);
						if (blockType != null) {
							switch (blockType) {
								case "text":
									handler.onEvent(new StreamEvent.TextEnd(blockIndex));
									break;
								case "tool_use":
									handler.onEvent(new StreamEvent.ToolCallEnd(blockIndex));
									break;
							}
						}
						break;
					}
					case "messageStop": {
						String payload = message.payloadString();
						// Overwrites the end_turn default; a later messageStop would replace an
						// earlier one.
						finishReason = parseStopReason(payload);
						break;
					}
					case "metadata": {
						if (!metadataReceived) {
							metadataReceived = true;
							String payload = message.payloadString();
							// The array holds input, output, cache-read and cache-write counts in
							// that order, each 0 when absent or unparsable.
							int[] usage = parseUsage(payload);
							inputTokens = usage[0];
							outputTokens = usage[1];
							cacheReadTokens = usage[2];
							cacheWriteTokens = usage[3];

							// Emitted on the first metadata frame, using the finish reason known
							// at that moment; id and model are left null, as the stream names
							// neither, and the third TokenUsage argument is always 0 here.
							handler.onEvent(new StreamEvent.MessageComplete(
								null, null,
								finishReason,
								new TokenUsage(inputTokens, outputTokens, 0,
									cacheReadTokens, cacheWriteTokens),
								accumulator.buildContentParts(PROVIDER_ID)
							));
						}
						break;
					}
					case "messageStart":
						// No action needed beyond StreamStart
						break;
					default:
						break;
				}
			}
		}

		// If metadata was not received, fire MessageComplete with defaults
		if (!metadataReceived) {
			// Covers a stream that ends without metadata: the content gathered so far is still
			// delivered, with zero token counts and the last finish reason seen.
			handler.onEvent(new StreamEvent.MessageComplete(
				null, null,
				finishReason,
				new TokenUsage(inputTokens, outputTokens, 0, cacheReadTokens, cacheWriteTokens),
				accumulator.buildContentParts(PROVIDER_ID)
			));
		}
	}

	@Override
	protected void handleErrorResponse(HttpResponse<InputStream> response)
			throws ProviderException {
		int status = response.statusCode();
		// The body is read fully first so it can serve both as JSON input and as the fallback
		// message text.
		String body = drainResponseBody(response);
		Duration retryAfter = parseRetryAfter(response.headers());

		// Bedrock error responses have a "message" field at the top level
		String message = parseBedrockErrorMessage(body);
		// A body that is not JSON, lacks a top-level message, or has a blank one is used verbatim
		// as the exception message.
		if (message == null || message.isBlank()) {
			message = body;
		}

		ProviderException.Kind kind;
		switch (status) {
			case 401:
			case 403:
				kind = ProviderException.Kind.AUTHENTICATION;
				break;
			case 429:
				kind = ProviderException.Kind.RATE_LIMITED;
				break;
			default:
				// Example: 503 maps to OVERLOADED, 404 to INVALID_REQUEST, while 401 and 403 were
				// already mapped to AUTHENTICATION above.
				kind = status >= 500 ? ProviderException.Kind.OVERLOADED : ProviderException.Kind.INVALID_REQUEST;
				break;
		}

		throw new ProviderException(kind, status, message, retryAfter, null);
	}

	// ======================== JSON Parsing Helpers ========================

	/**
	 * Parse the {@code contentBlockIndex} from a Bedrock stream event payload.
	 */
	private static int parseContentBlockIndex(String payload) {
		// Scans only top-level members and returns the first contentBlockIndex found; a missing
		// key or a payload that is not a JSON object yields 0.
		try (JsonReader json = jsonReader(payload)) {
			json.beginObject();
			while (json.hasNext()) {
				String name = json.nextName();
				if ("contentBlockIndex".equals(name)) {
					return json.nextInt();
				}
				json.skipValue();
			}
		} catch (Exception e) {
			// Fallback
		}
		return 0;
	}

	/**
	 * Check if this is a toolUse contentBlockStart and extract toolUseId + name.
	 *
	 * <p>
	 * Expected payload: {@code {"contentBlockIndex":1,"start":{"toolUse":{"toolUseId":"...","name":"..."}}}}
	 * </p>
	 *
	 * @return {@code [toolUseId, name]} if this is a toolUse block, otherwise {@code null}.
	 */
	private static String[] parseToolUseStartBlock(String payload) {
		String toolUseId = null;
		String name = null;

		try (JsonReader json = jsonReader(payload)) {
			json.beginObject();
			while (json.hasNext()) {
				String key = json.nextName();
				switch (key) {
					case "start":
						json.beginObject();
						while (json.hasNext()) {
							String startKey = json.nextName();
							if ("toolUse".equals(startKey)) {
								json.beginObject();
								while (json.hasNext()) {
									String toolKey = json.nextName();
									switch (toolKey) {
										case "toolUseId":
											toolUseId = json.nextString();
											break;
										case "name":
											name = json.nextString();
											break;
										default:
											json.skipValue();
											break;
									}
								}
								json.endObject();
							} else {
								json.skipValue();
							}
						}
						json.endObject();
						break;
					default:
						json.skipValue();
						break;
				}
			}
		} catch (Exception e) {
			// Fallback
		}

		// Both id and name must be present; a toolUse object missing either yields null, so the
		// block is not treated as a tool call.
		if (toolUseId != null && name != null) {
			return new String[] { toolUseId, name };
		}
		return null;
	}

	/**
	 * Extract text from a text contentBlockDelta.
	 *
	 * <p>
	 * Expected payload: {@code {"contentBlockIndex":0,"delta":{"text":"Hello"}}}
	 * </p>
	 *
	 * @return the text delta, or {@code null} if not a text delta.
	 */
	private static String parseTextDelta(String payload) {
		// Returns the first delta.text string; when the delta holds toolUse instead, the result is
		// null, which lets the caller try parseToolUseDelta.
		try (JsonReader json = jsonReader(payload)) {
			json.beginObject();
			while (json.hasNext()) {
				String key = json.nextName();
				if ("delta".equals(key)) {
					json.beginObject();
					while (json.hasNext()) {
						String deltaKey = json.nextName();
						if ("text".equals(deltaKey)) {
							return json.nextString();
						}
						json.skipValue();
					}
					json.endObject();
				} else {
					json.skipValue();
				}
			}
		} catch (Exception e) {
			// Fallback
		}
		return null;
	}

	/**
	 * Extract input JSON fragment from a toolUse contentBlockDelta.
	 *
	 * <p>
	 * Expected payload: {@code {"contentBlockIndex":1,"delta":{"toolUse":{"input":"{\"partial\":"}}}}
	 * </p>
	 *
	 * @return the input delta fragment, or {@code null} if not a toolUse delta.
	 */
	private static String parseToolUseDelta(String payload) {
		try (JsonReader json = jsonReader(payload)) {
			json.beginObject();
			while (json.hasNext()) {
				String key = json.nextName();
				if ("delta".equals(key)) {
					json.beginObject();
					while (json.hasNext()) {
						String deltaKey = json.nextName();
						if ("toolUse".equals(deltaKey)) {
							json.beginObject();
							while (json.hasNext()) {
								String toolKey = json.nextName();
								if ("input".equals(toolKey)) {
									return json.nextString();
								}
								json.skipValue();
							}
							json.endObject();
						} else {
							json.skipValue();
						}
					}
					json.endObject();
				} else {
					json.skipValue();
				}
			}
		} catch (Exception e) {
			// Fallback
		}
		return null;
	}

	/**
	 * Parse stop reason from a messageStop event.
	 *
	 * <p>
	 * Expected payload: {@code {"stopReason":"end_turn"}}
	 * </p>
	 *
	 * @return the stop reason string, never {@code null}.
	 */
	private static String parseStopReason(String payload) {
		try (JsonReader json = jsonReader(payload)) {
			json.beginObject();
			while (json.hasNext()) {
				String key = json.nextName();
				if ("stopReason".equals(key)) {
					String raw = json.nextString();
					// stop_sequence is reported as end_turn; any other value passes through
					// unchanged.
					return "stop_sequence".equals(raw) ? "end_turn" : raw;
				}
				json.skipValue();
			}
		} catch (Exception e) {
			// Fallback
		}
		// Also returned when stopReason is absent or the payload cannot be parsed, which keeps the
		// result non-null.
		return "end_turn";
	}

	/**
	 * Parse usage fields from a metadata event.
	 *
	 * <p>
	 * Expected payload:
	 * {@code {"usage":{"inputTokens":N,"outputTokens":M,"cacheReadInputTokens":K,"cacheWriteInputTokens":L}}}
	 * </p>
	 *
	 * @return int[4] of {@code {inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens}}.
	 */
	private static int[] parseUsage(String payload) {
		int inputTokens = 0;
		int outputTokens = 0;
		int cacheReadTokens = 0;
		int cacheWriteTokens = 0;

		// An exception mid-parse keeps the counts read before it; e.g. a failure on outputTokens
		// after inputTokens 10 gives {10, 0, 0, 0}.
		try (JsonReader json = jsonReader(payload)) {
			json.beginObject();
			while (json.hasNext()) {
				String key = json.nextName();
				if ("usage".equals(key)) {
					json.beginObject();
					while (json.hasNext()) {
						switch (json.nextName()) {
							case "inputTokens":
								inputTokens = json.nextInt();
								break;
							case "outputTokens":
								outputTokens = json.nextInt();
								break;
							case "cacheReadInputTokens":
								cacheReadTokens = json.nextInt();
								break;
							case "cacheWriteInputTokens":
								cacheWriteTokens = json.nextInt();
								break;
							default:
								json.skipValue();
								break;
						}
					}
					json.endObject();
				} else {
					json.skipValue();
				}
			}
		} catch (Exception e) {
			// Fallback
		}

		return new int[] { inputTokens, outputTokens, cacheReadTokens, cacheWriteTokens };
	}

	/**
	 * Parse a JSON error response body and return the message content.
	 *
	 * <p>
	 * Bedrock error responses have the format:
	 * </p>
	 *
	 * <pre>
	 * {
	 *   "message": "..."
	 * }
	 * </pre>
	 *
	 * @return the error message, or {@code null} if parsing fails.
	 */
	private static String parseBedrockErrorMessage(String body) {
		// Returns null on any parse failure or when no top-level message exists, so
		// handleErrorResponse falls back to the raw body.
		try (JsonReader json = jsonReader(body)) {
			json.beginObject();
			while (json.hasNext()) {
				String key = json.nextName();
				if ("message".equals(key)) {
					return json.nextString();
				}
				json.skipValue();
			}
		} catch (Exception e) {
			// Fallback
		}
		return null;
	}
}
