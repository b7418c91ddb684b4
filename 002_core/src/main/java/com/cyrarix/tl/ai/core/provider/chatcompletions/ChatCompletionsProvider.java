package com.cyrarix.tl.ai.core.provider.chatcompletions;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.provider.AbstractStreamingProvider;
import com.cyrarix.tl.ai.core.provider.AuthScheme;
import com.cyrarix.tl.ai.core.provider.ContentBlockAccumulator;
import com.cyrarix.tl.ai.core.provider.ErrorClassifier;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.SSEReader;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonToken;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Provider implementation for the de-facto Chat Completions wire format.
 *
 * <p>
 * Implements {@code POST [Context]/v1/chat/completions} with {@code Authorization: Bearer}
 * authentication and SSE streaming via {@link JsonReader}. Reusable for any server speaking the
 * same format.
 *
 * <p>
 * Reasoning may surface under {@code delta.reasoning_content} or {@code delta.reasoning} — both
 * are normalized into {@link StreamEvent.ThinkingDelta}.
 */
public class ChatCompletionsProvider extends AbstractStreamingProvider {

	private static final String DEFAULT_PATH = "/v1/chat/completions";

	/** Path with an optional {@code {model}} placeholder (may be {@code null} to use {@link #DEFAULT_PATH}). */
	private final String _pathTemplate;

	/** Extra query parameters appended to every request (e.g. {@code api-version}). */
	private final Map<String, String> _queryParams;

	/** How the API key is sent. */
	private final AuthScheme _authScheme;

	/** How output-token limits are expressed in the request body. */
	private final TokenLimitParam _tokenLimitParam;

	/**
	 * Constructor using the default HTTP client.
	 *
	 * @param apiKey
	 *        API key for authentication
	 * @param baseUrl
	 *        Base URL of the API endpoint
	 */
	public ChatCompletionsProvider(String apiKey, String baseUrl) {
		this(apiKey, baseUrl, defaultHttpClient());
	}

	/**
	 * Constructor with custom HttpClient.
	 *
	 * @param apiKey
	 *        API key
	 * @param baseUrl
	 *        Base URL
	 * @param httpClient
	 *        Custom HTTP client
	 */
	public ChatCompletionsProvider(String apiKey, String baseUrl, HttpClient httpClient) {
		super(apiKey, baseUrl, httpClient);
		_pathTemplate = DEFAULT_PATH;
		_queryParams = Map.of();
		_authScheme = AuthScheme.BEARER;
		_tokenLimitParam = TokenLimitParam.MAX_TOKENS;
	}

	/**
	 * Constructor with all parameters.
	 *
	 * @param apiKey
	 *        API key for authentication
	 * @param baseUrl
	 *        Base URL of the API endpoint
	 * @param connectTimeoutSeconds
	 *        Connection timeout in seconds
	 * @param requestTimeoutSeconds
	 *        Response timeout in seconds
	 * @param customHeaders
	 *        Custom HTTP headers for this provider
	 */
	public ChatCompletionsProvider(String apiKey, String baseUrl, int connectTimeoutSeconds,
			int requestTimeoutSeconds, Map<String, String> customHeaders) {
		this(apiKey, baseUrl, connectTimeoutSeconds, requestTimeoutSeconds, customHeaders, DEFAULT_PATH, Map.of(),
				AuthScheme.BEARER);
	}

	/**
	 * Constructor with protocol-dialect overrides.
	 *
	 * @param apiKey
	 *        API key for authentication
	 * @param baseUrl
	 *        Base URL of the API endpoint
	 * @param connectTimeoutSeconds
	 *        Connection timeout in seconds
	 * @param requestTimeoutSeconds
	 *        Response timeout in seconds
	 * @param customHeaders
	 *        Custom HTTP headers for this provider
	 * @param pathTemplate
	 *        URL path with optional {@code {model}} placeholder, or {@code null} for
	 *        {@link #DEFAULT_PATH}
	 * @param queryParams
	 *        Query parameters appended to the URL, or {@code null} for none
	 * @param authScheme
	 *        How to send the API key, or {@code null} for {@link AuthScheme#BEARER}
	 */
	public ChatCompletionsProvider(String apiKey, String baseUrl, int connectTimeoutSeconds,
			int requestTimeoutSeconds, Map<String, String> customHeaders, String pathTemplate,
			Map<String, String> queryParams, AuthScheme authScheme) {
		this(apiKey, baseUrl, connectTimeoutSeconds, requestTimeoutSeconds, customHeaders, pathTemplate, queryParams,
				authScheme, TokenLimitParam.MAX_TOKENS);
	}

	/**
	 * Constructor with protocol-dialect overrides and a server-dependent token-limit parameter.
	 *
	 * @param apiKey
	 *        see {@link #ChatCompletionsProvider(String, String, int, int, Map, String, Map, AuthScheme)}
	 * @param tokenLimitParam
	 *        how output-token limits are expressed (see {@link TokenLimitParam}), or {@code null} for
	 *        {@link TokenLimitParam#MAX_TOKENS}
	 */
	public ChatCompletionsProvider(String apiKey, String baseUrl, int connectTimeoutSeconds,
			int requestTimeoutSeconds, Map<String, String> customHeaders, String pathTemplate,
			Map<String, String> queryParams, AuthScheme authScheme, TokenLimitParam tokenLimitParam) {
		super(apiKey, baseUrl, defaultHttpClient(connectTimeoutSeconds), Duration.ofSeconds(requestTimeoutSeconds),
				customHeaders);
		_pathTemplate = Objects.requireNonNullElse(pathTemplate, DEFAULT_PATH);
		// Map.copyOf rejects null keys or values and fixes the map against later changes by the
		// caller.
		_queryParams = Map.copyOf(Objects.requireNonNullElse(queryParams, Map.of()));
		_authScheme = Objects.requireNonNullElse(authScheme, AuthScheme.BEARER);
		_tokenLimitParam = Objects.requireNonNullElse(tokenLimitParam, TokenLimitParam.MAX_TOKENS);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * Substitutes the {@code {model}} placeholder of the configured path template and appends the
	 * configured query parameters.
	 */
	@Override
	protected String endpointPath(ProviderRequest request) {
		// The model name is URL-encoded before substitution so slashes or spaces in it cannot
		// change the path. Templates without {model} are left unchanged.
		String path = _pathTemplate.replace("{model}", URLEncoder.encode(request.model(), StandardCharsets.UTF_8));
		if (_queryParams.isEmpty()) {
			return path;
		}
		// Query keys and values are URL-encoded and joined in the copied map's iteration order,
		// e.g. path?api-version=x.
		StringBuilder sb = new StringBuilder(path).append('?');
		boolean first = true;
		for (Map.Entry<String, String> entry : _queryParams.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
			  .append('=')
			  .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
			first = false;
		}
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * {@link AuthScheme#API_KEY} sends the raw {@code api-key} header; the default
	 * {@link AuthScheme#BEARER} falls back to {@link AbstractStreamingProvider#addAuthHeaders}.
	 */
	@Override
	protected void addAuthHeaders(HttpRequest.Builder builder) {
		if (_authScheme == AuthScheme.API_KEY) {
			// With API_KEY no header is sent for a null or blank key, and the bearer path is not
			// tried.
			if (_apiKey != null && !_apiKey.isBlank()) {
				builder.header("api-key", _apiKey);
			}
			return;
		}
		// Any scheme other than API_KEY uses the inherited header handling.
		super.addAuthHeaders(builder);
	}

	@Override
	protected String buildRequestJson(ProviderRequest request) throws ProviderException {
		return ChatCompletionsRequestBuilder.buildRequestJson(request, toolChoiceOverride(request), _tokenLimitParam,
				includeUsage());
	}

	/**
	 * Whether the request body includes {@code stream_options.include_usage}, asking the server to
	 * append a token-usage chunk to the stream so per-response consumption can be recorded.
	 *
	 * <p>Defaults to {@code true}. Override to {@code false} for servers that reject the
	 * {@code stream_options} field.
	 *
	 * @return {@code true} if {@code stream_options: { "include_usage": true }} is emitted in the
	 *         request body.
	 */
	protected boolean includeUsage() {
		// Servers that reject stream_options need a subclass returning false; token counts then
		// stay 0.
		return true;
	}

	/**
	 * Optional request-scoped override for the wire-format {@code tool_choice}.
	 *
	 * <p>
	 * Returns {@code null} for the default behavior (rendered from the request), or a constant string
	 * (e.g. {@code "required"}) to override.
	 *
	 * @param request
	 *        the {@link ProviderRequest} being serialized; read this when the override depends on
	 *        the request contents.
	 * @return the override value, or {@code null} for the default behavior.
	 */
	protected String toolChoiceOverride(ProviderRequest request) {
		return null;
	}

	// --- Stream parsing ---

	@Override
	protected void processStream(InputStream input, StreamHandler handler)
			throws IOException, ProviderException {
		String messageId = null;
		String model = null;
		String finishReason = null;
		int inputTokens = 0;
		int outputTokens = 0;
		int cachedTokens = 0;
		int reasoningTokens = 0;
		DeltaState state = new DeltaState();

		handler.onEvent(new StreamEvent.StreamStart());

		boolean completed = false;
		try (SSEReader sse = new SSEReader(input)) {
			SSEReader.Event event;
			while ((event = sse.next()) != null) {
				String data = event.data();
				// Keep-alive or comment-only events carry no data and are ignored.
				if (data == null || data.isEmpty()) {
					continue;
				}

				if ("[DONE]".equals(data)) {
					// End events must precede MessageComplete so consumers see every block closed
					// before the final message.
					closeOpenBlocks(state, handler);
					List<ContentPart> content = state._accumulator.buildContentParts();
					// prompt_tokens already includes cached tokens, so the cache-inclusive factory
					// is used. With prompt_tokens 1200 and cached_tokens 1000, both numbers go in
					// as reported and the factory does the split.
					TokenUsage usage = TokenUsage.fromCacheInclusivePrompt(inputTokens, cachedTokens,
						outputTokens, reasoningTokens);
					handler.onEvent(new StreamEvent.MessageComplete(messageId, model,
						finishReason != null ? finishReason : "end_turn", usage, content));
					completed = true;
					break;
				}

				// Each SSE data line holds one complete JSON chunk; unknown top-level fields are
				// skipped so new server fields do not break parsing.
				try (JsonReader json = jsonReader(data)) {
					json.beginObject();
					while (json.hasNext()) {
						switch (json.nextName()) {
							case "id":
								messageId = json.nextString();
								break;
							case "model":
								model = json.nextString();
								break;
							case "choices":
								json.beginArray();
								while (json.hasNext()) {
									// A choice entry may carry delta and finish_reason in either
									// order; each is handled as it appears, so a finish chunk with
									// an empty delta still records the reason.
									json.beginObject();
									while (json.hasNext()) {
										switch (json.nextName()) {
											case "delta" -> processDelta(json, state, handler);
											case "finish_reason" -> {
												// Intermediate chunks send finish_reason as JSON
												// null; skipping it keeps a reason from an earlier
												// chunk instead of clearing it, and keeps null out
												// of mapFinishReason.
												if (json.peek() == JsonToken.NULL) {
													json.skipValue();
												} else {
													finishReason = mapFinishReason(json.nextString());
												}
											}
											default -> json.skipValue();
										}
									}
									json.endObject();
								}
								json.endArray();
								break;
							case "usage":
								// Chunks before the final usage chunk may carry "usage": null; it
								// must be consumed as a value, not opened as an object.
								if (json.peek() == JsonToken.NULL) {
									json.skipValue();
								} else {
									json.beginObject();
									while (json.hasNext()) {
										switch (json.nextName()) {
											case "prompt_tokens":
												inputTokens = json.nextInt();
												break;
											case "completion_tokens":
												outputTokens = json.nextInt();
												break;
											case "prompt_tokens_details":
												if (json.peek() == JsonToken.NULL) {
													json.skipValue();
													break;
												}
												json.beginObject();
												while (json.hasNext()) {
													if ("cached_tokens".equals(json.nextName())) {
														cachedTokens = json.nextInt();
													} else {
														json.skipValue();
													}
												}
												json.endObject();
												break;
											case "completion_tokens_details":
												if (json.peek() == JsonToken.NULL) {
													json.skipValue();
													break;
												}
												json.beginObject();
												while (json.hasNext()) {
													if ("reasoning_tokens".equals(json.nextName())) {
														reasoningTokens = json.nextInt();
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
									json.endObject();
								}
								break;
							default:
								json.skipValue();
								break;
						}
					}
					json.endObject();
				}
			}
			// Reached when the SSE source ends without a [DONE] line.
			if (!completed) {
				// Some servers do not send the [DONE] termination sentinel.
				// If we received at least one chunk with a finish_reason, the stream ended normally and
				// the message is complete. Otherwise the server closed mid-stream (timeout, server reload,
				// context overflow) and the response is genuinely truncated — that surfaces as an Error
				// event so the consumer can distinguish it from a clean stop.
				closeOpenBlocks(state, handler);
				// A finish_reason already seen marks the stream as finished even without the
				// sentinel.
				if (finishReason != null) {
					Logger.info("Chat Completions stream ended without a [DONE] sentinel; finalizing from the "
							+ "received chunks (finishReason=" + finishReason + ").", ChatCompletionsProvider.class);
					List<ContentPart> content = state._accumulator.buildContentParts();
					TokenUsage usage = TokenUsage.fromCacheInclusivePrompt(inputTokens, cachedTokens,
						outputTokens, reasoningTokens);
					handler.onEvent(new StreamEvent.MessageComplete(messageId, model,
						finishReason, usage, content));
				} else {
					handler.onEvent(new StreamEvent.Error(
							"Provider stream ended prematurely without a completion signal — the response "
							+ "was likely truncated by the model server (timeout, context limit, or model "
							+ "reload). Please retry.",
							ProviderException.Kind.UNKNOWN));
				}
			}
		} catch (IOException e) {
			// I/O failures pass through unchanged so callers can tell transport errors from
			// malformed payloads, which the next clause wraps.
			throw e;
		} catch (Exception e) {
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0,
				"Failed to process Chat Completions stream response: " + e.getMessage(), e);
		}
	}

	/**
	 * Mutable state for the streaming {@code delta} processing of one stream.
	 *
	 * <p>
	 * Holds the indices of the text and thinking blocks, whether they are open, and the
	 * accumulator that builds the final canonical content parts.
	 */
	private static final class DeltaState {

		final ContentBlockAccumulator _accumulator = new ContentBlockAccumulator();

		int _nextContentIndex = 0;

		int _textContentIndex = -1;

		boolean _textOpen = false;

		int _thinkingContentIndex = -1;

		boolean _thinkingOpen = false;

		/** Content index by protocol tool-call ({@code tool_calls[].index}). */
		final LinkedHashMap<Integer, Integer> _toolContentIndex = new LinkedHashMap<>();
	}

	/**
	 * Handles one delta object, opening text and thinking blocks lazily on their first non-empty
	 * fragment.
	 */
	private void processDelta(JsonReader json, DeltaState state, StreamHandler handler)
			throws IOException {
		json.beginObject();
		while (json.hasNext()) {
			switch (json.nextName()) {
				case "content" -> {
					String text = normalizeContent(json);
					// Empty or null content opens no block, so a role-only first chunk produces no
					// TextStart.
					if (text != null && !text.isEmpty()) {
						// One text block per stream: after the first non-empty content every later
						// fragment appends to the same index, even after thinking or tool output
						// in between.
						if (!state._textOpen) {
							state._textContentIndex = state._nextContentIndex++;
							state._accumulator.addBlock(state._textContentIndex, "text", null, null);
							handler.onEvent(new StreamEvent.TextStart(state._textContentIndex));
							state._textOpen = true;
						}
						state._accumulator.appendText(state._textContentIndex, text);
						handler.onEvent(new StreamEvent.TextDelta(state._textContentIndex, text));
					}
				}
				// Both field names feed the same thinking block; a server sending both in one
				// delta gets both texts appended.
				case "reasoning_content", "reasoning" -> {
					String text = normalizeContent(json);
					if (text != null && !text.isEmpty()) {
						if (!state._thinkingOpen) {
							state._thinkingContentIndex = state._nextContentIndex++;
							state._accumulator.addBlock(state._thinkingContentIndex, "thinking", null, null);
							handler.onEvent(new StreamEvent.ThinkingStart(state._thinkingContentIndex));
							state._thinkingOpen = true;
						}
						state._accumulator.appendText(state._thinkingContentIndex, text);
						handler.onEvent(new StreamEvent.ThinkingDelta(state._thinkingContentIndex, text));
					}
				}
				case "tool_calls" -> processToolCalls(json, state, handler);
				default -> json.skipValue();
			}
		}
		json.endObject();
	}

	/**
	 * Accumulates the {@code delta.tool_calls} array: {@code function.name} arrives in the first
	 * fragment, {@code function.arguments} as string fragments across later fragments. The content
	 * index is keyed by {@code tool_calls[].index} (falling back to the position in the array); a
	 * block is only opened once both {@code id} and {@code name} are known.
	 */
	private void processToolCalls(JsonReader json, DeltaState state, StreamHandler handler)
			throws IOException {
		json.beginArray();
		int position = 0;
		while (json.hasNext()) {
			Integer protocolIndex = null;
			String id = null;
			String name = null;
			String arguments = null;
			json.beginObject();
			while (json.hasNext()) {
				switch (json.nextName()) {
					case "index" -> protocolIndex = json.nextInt();
					case "id" -> {
						if (json.peek() == JsonToken.NULL) {
							json.skipValue();
						} else {
							id = json.nextString();
						}
					}
					case "function" -> {
						json.beginObject();
						while (json.hasNext()) {
							switch (json.nextName()) {
								case "name" -> {
									if (json.peek() == JsonToken.NULL) {
										json.skipValue();
									} else {
										name = json.nextString();
									}
								}
								case "arguments" -> arguments = readArguments(json);
								default -> json.skipValue();
							}
						}
						json.endObject();
					}
					default -> json.skipValue();
				}
			}
			json.endObject();

			// Without an explicit index the array position is used, so two calls in one delta get
			// keys 0 and 1.
			int protocol = protocolIndex != null ? protocolIndex : position;
			position++;
			// Later fragments of one call carry only arguments; the stored mapping routes them to
			// the block opened by the first fragment.
			Integer contentIndex = state._toolContentIndex.get(protocol);
			if (contentIndex == null) {
				// Fragments for a call not yet opened are dropped until both id and name are
				// known, so argument text arriving before that point is lost.
				if (id == null || name == null) {
					continue;
				}
				// Content indices are shared by text, thinking and tool blocks and rise in order
				// of first appearance, e.g. thinking 0, text 1, tool 2.
				contentIndex = state._nextContentIndex++;
				state._toolContentIndex.put(protocol, contentIndex);
				state._accumulator.addBlock(contentIndex, "tool_use", id, name);
				handler.onEvent(new StreamEvent.ToolCallStart(contentIndex, id, name));
			}
			if (arguments != null && !arguments.isEmpty()) {
				state._accumulator.appendArguments(contentIndex, arguments);
				handler.onEvent(new StreamEvent.ToolCallDelta(contentIndex, arguments));
			}
		}
		json.endArray();
	}

	/**
	 * Emits end events for open text/thinking blocks and for each opened tool call.
	 *
	 * @param state
	 *        the per-stream mutable state.
	 * @param handler
	 *        the consumer of the resulting stream events.
	 */
	private static void closeOpenBlocks(DeltaState state, StreamHandler handler) {
		// Blocks are never marked closed, so this must run at most once per stream; both callers
		// in processStream run it only once.
		if (state._thinkingOpen) {
			handler.onEvent(new StreamEvent.ThinkingEnd(state._thinkingContentIndex));
		}
		if (state._textOpen) {
			handler.onEvent(new StreamEvent.TextEnd(state._textContentIndex));
		}
		// LinkedHashMap keeps tool end events in the order the calls were opened.
		for (Integer toolContentIndex : state._toolContentIndex.values()) {
			handler.onEvent(new StreamEvent.ToolCallEnd(toolContentIndex));
		}
	}

	/**
	 * Reads the {@code content} field of a delta as plain text.
	 *
	 * <p>Handles both wire shapes: a JSON string (standard Chat Completions) and an array of
	 * typed parts (e.g. {@code [{"type":"text","text":"..."}]}). For the array shape, every
	 * {@code text} entry is concatenated in order; parts without {@code text} are skipped.
	 *
	 * @param json
	 *        Reader positioned at the {@code content} value.
	 * @return the concatenated text, or {@code null} for a JSON {@code null} content.
	 * @throws IOException
	 *         if the stream cannot be read or contains invalid JSON.
	 */
	private String normalizeContent(JsonReader json) throws IOException {
		if (json.peek() == JsonToken.NULL) {
			json.skipValue();
			return null;
		}
		// A plain string is returned as is; anything else is expected to be an array of typed
		// parts.
		if (json.peek() == JsonToken.STRING) {
			return json.nextString();
		}
		// Array shape: [{"type":"...","text":"..."}, ...]. Keep the text of every part that
		// carries one.
		StringBuilder result = new StringBuilder();
		json.beginArray();
		while (json.hasNext()) {
			json.beginObject();
			String text = null;
			while (json.hasNext()) {
				switch (json.nextName()) {
					case "text" -> text = json.nextString();
					default -> json.skipValue();
				}
			}
			json.endObject();
			if (text != null) {
				result.append(text);
			}
		}
		json.endArray();
		// An array whose parts have no text yields an empty string, which the callers treat like
		// null.
		return result.toString();
	}

	/**
	 * Reads {@code function.arguments}, which arrives either as a JSON-encoded string fragment or
	 * as a structured JSON value. Both shapes are returned as strings so the consumer can parse
	 * them as JSON.
	 *
	 * @param json
	 *        Reader positioned at the {@code arguments} value.
	 * @return the fragment string verbatim (string shape) or the JSON-encoded value (other
	 * shapes).
	 * @throws IOException
	 *         if the stream cannot be read or contains invalid JSON.
	 */
	private String readArguments(JsonReader json) throws IOException {
		// String fragments are returned verbatim, as they are partial JSON text to be concatenated
		// by the accumulator.
		if (json.peek() == JsonToken.STRING) {
			return json.nextString();
		}
		// A structured value is a whole argument object at once and is re-serialized to JSON text.
		return copyJsonValue(json);
	}

	/**
	 * Re-serializes the next JSON value from {@code json} as a JSON-encoded string.
	 *
	 * @param json
	 *        Reader positioned at the value to copy.
	 * @return the JSON-encoded serialization of the value.
	 * @throws IOException
	 *         if the stream cannot be read or contains invalid JSON.
	 */
	private String copyJsonValue(JsonReader json) throws IOException {
		StringW buffer = new StringW();
		try (JsonWriter writer = new JsonWriter(buffer)) {
			copyValue(json, writer);
		}
		return buffer.toString();
	}

	/**
	 * Copies the next JSON value from {@code reader} into {@code writer} preserving structure and
	 * scalar types.
	 *
	 * @param reader
	 *        Reader positioned at the value to copy.
	 * @param writer
	 *        Writer to copy into.
	 * @throws IOException
	 *         if the stream cannot be read or contains invalid JSON.
	 */
	private void copyValue(JsonReader reader, JsonWriter writer) throws IOException {
		switch (reader.peek()) {
			case BEGIN_OBJECT -> {
				reader.beginObject();
				writer.beginObject();
				while (reader.hasNext()) {
					writer.name(reader.nextName());
					copyValue(reader, writer);
				}
				reader.endObject();
				writer.endObject();
			}
			case BEGIN_ARRAY -> {
				reader.beginArray();
				writer.beginArray();
				while (reader.hasNext()) {
					copyValue(reader, writer);
				}
				reader.endArray();
				writer.endArray();
			}
			case STRING -> writer.value(reader.nextString());
			// Numbers go through double, so an integer like 3 is written as a double value and
			// very large integers can lose precision.
			case NUMBER -> writer.value(reader.nextDouble());
			case BOOLEAN -> writer.value(reader.nextBoolean());
			case NULL -> {
				reader.skipValue();
				writer.nullValue();
			}
			// Only closing or name tokens reach here, which cannot start a value.
			default ->
				// Tokens that cannot start a value — skip as a fallback.
				reader.skipValue();
		}
	}

	/**
	 * Maps wire finish reasons to the names used by the canonical events; unknown reasons pass
	 * through unchanged.
	 */
	private String mapFinishReason(String reason) {
		return switch (reason) {
			case "stop" -> "end_turn";
			case "length" -> "max_tokens";
			case "tool_calls" -> "tool_use";
			default -> reason;
		};
	}

	/** {@inheritDoc} */
	@Override
	protected void handleErrorResponse(HttpResponse<InputStream> response) throws ProviderException {
		int status = response.statusCode();
		String body = drainResponseBody(response);
		Duration retryAfter = parseRetryAfter(response.headers());
		String message = parseErrorMessage(body);
		// The message is classified too, so a context overflow is told apart from other 400s.
		ProviderException.Kind kind = ErrorClassifier.classify(null, status, message);
		throw new ProviderException(kind, status, message, retryAfter, null);
	}

	/**
	 * Accepts both {"error":{"message":...}} and a top-level "message"; the first one found wins.
	 */
	private String parseErrorMessage(String jsonBody) {
		try (JsonReader json = jsonReader(jsonBody)) {
			json.beginObject();
			while (json.hasNext()) {
				String name = json.nextName();
				if ("error".equals(name)) {
					json.beginObject();
					while (json.hasNext()) {
						if ("message".equals(json.nextName())) {
							// Returns mid-parse; the reader is closed by try-with-resources
							// without reading the rest.
							return json.nextString();
						}
						json.skipValue();
					}
					json.endObject();
				} else if ("message".equals(name)) {
					return json.nextString();
				} else {
					json.skipValue();
				}
			}
			json.endObject();
		} catch (Exception e) {
			// Fall through to the raw body when it is not a parseable JSON error object.
		}
		// Any body that is not such a JSON object, or has no message, is returned raw as the error
		// text.
		return jsonBody;
	}

}
