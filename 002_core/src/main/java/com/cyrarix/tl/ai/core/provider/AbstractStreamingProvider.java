package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.tool.api.CancellationToken;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.json.JsonReader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Base of the providers that POST a JSON request and read the answer as a stream.
 */
public abstract class AbstractStreamingProvider implements LLMProvider {

	private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(300);

	/** The API key, or {@code null}. */
	protected final String _apiKey;

	private final String _baseUrl;

	private final HttpClient _httpClient;

	private final Duration _requestTimeout;

	private final Map<String, String> _customHeaders;

	/**
	 * Creates a provider with the default request timeout and no custom headers.
	 */
	protected AbstractStreamingProvider(String apiKey, String baseUrl, HttpClient httpClient) {
		this(apiKey, baseUrl, httpClient, DEFAULT_REQUEST_TIMEOUT, Map.of());
	}

	/**
	 * Creates a provider.
	 *
	 * @param baseUrl
	 *        The URL the endpoint paths are appended to.
	 * @param customHeaders
	 *        Headers sent with every request, or {@code null}.
	 */
	protected AbstractStreamingProvider(String apiKey, String baseUrl, HttpClient httpClient,
			Duration requestTimeout, Map<String, String> customHeaders) {
		_apiKey = apiKey;
		_baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		_httpClient = httpClient;
		_requestTimeout = requestTimeout == null || requestTimeout.isZero() ? DEFAULT_REQUEST_TIMEOUT : requestTimeout;
		_customHeaders = customHeaders == null ? Map.of() : customHeaders;
	}

	/**
	 * A HTTP client with a connect timeout of 30 seconds.
	 */
	public static HttpClient defaultHttpClient() {
		return defaultHttpClient(30);
	}

	/**
	 * A HTTP client with the given connect timeout.
	 */
	public static HttpClient defaultHttpClient(int connectTimeoutSeconds) {
		return HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(connectTimeoutSeconds > 0 ? connectTimeoutSeconds : 30))
			.build();
	}

	@Override
	public void stream(ProviderRequest request, StreamHandler handler) throws ProviderException {
		String body = buildRequestJson(request);
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(_baseUrl + endpointPath(request)))
			.timeout(request.timeout() != null ? request.timeout() : _requestTimeout)
			.header("Content-Type", "application/json")
			.header("Accept", acceptHeader())
			.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		addAuthHeaders(builder);
		_customHeaders.forEach(builder::header);

		CancellationToken cancellation = handler.cancellation();
		try {
			HttpResponse<InputStream> response = _httpClient.send(builder.build(),
				HttpResponse.BodyHandlers.ofInputStream());
			if (response.statusCode() >= 400) {
				handleErrorResponse(response);
				throw new ProviderException(ProviderException.Kind.UNKNOWN, response.statusCode(),
					drainResponseBody(response));
			}
			try (InputStream in = new FilterInputStream(response.body()) {
				@Override
				public int read() throws IOException {
					checkCancelled();
					return super.read();
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					checkCancelled();
					return super.read(b, off, len);
				}

				private void checkCancelled() throws IOException {
					if (cancellation.isCancelled()) {
						throw new IOException("The request was cancelled.");
					}
				}
			}) {
				processStream(in, handler);
			}
		} catch (HttpTimeoutException ex) {
			throw new ProviderException(ProviderException.Kind.OVERLOADED, 0,
				"The model did not answer in time: " + ex.getMessage(), ex);
		} catch (ConnectException ex) {
			// Nobody answers at the address: the service is down.
			throw new ProviderException(ProviderException.Kind.OVERLOADED, 0,
				"The model service at " + _baseUrl + " cannot be reached: " + ex, ex);
		} catch (IOException ex) {
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0,
				"The model request failed: " + ex.getMessage(), ex);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new ProviderException(ProviderException.Kind.UNKNOWN, 0, "The model request was interrupted.", ex);
		}
	}

	/**
	 * The path of the endpoint, appended to the base URL.
	 */
	protected abstract String endpointPath(ProviderRequest request);

	/**
	 * The {@code Accept} header of the request.
	 */
	protected String acceptHeader() {
		return "text/event-stream";
	}

	/**
	 * The JSON body of the request.
	 */
	protected abstract String buildRequestJson(ProviderRequest request) throws ProviderException;

	/**
	 * Reads the streamed answer and reports it to the handler.
	 */
	protected abstract void processStream(InputStream input, StreamHandler handler)
			throws IOException, ProviderException;

	/**
	 * Throws the {@link ProviderException} for an answer with a status of 400 or above.
	 */
	protected void handleErrorResponse(HttpResponse<InputStream> response) throws ProviderException {
		int status = response.statusCode();
		String body = drainResponseBody(response);
		throw new ProviderException(ErrorClassifier.classify(null, status, body), status, body,
			parseRetryAfter(response.headers()), null);
	}

	/**
	 * Adds {@code Authorization: Bearer <key>}, if a key is given.
	 */
	protected void addAuthHeaders(HttpRequest.Builder builder) {
		if (_apiKey != null && !_apiKey.isBlank()) {
			builder.header("Authorization", "Bearer " + _apiKey);
		}
	}

	/**
	 * The whole body of the answer, or an empty string if it cannot be read.
	 */
	protected String drainResponseBody(HttpResponse<InputStream> response) {
		try (InputStream in = response.body()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return "";
		}
	}

	/**
	 * The wait of a {@code Retry-After} header given in seconds, or {@code null}.
	 */
	protected Duration parseRetryAfter(HttpHeaders headers) {
		return headers.firstValue("retry-after").map(value -> {
			try {
				return Duration.ofSeconds(Long.parseLong(value.trim()));
			} catch (NumberFormatException ex) {
				return null;
			}
		}).orElse(null);
	}

	/**
	 * A reader for the given JSON text.
	 */
	protected static JsonReader jsonReader(String json) {
		return new JsonReader(new StringR(json));
	}
}
