package com.cyrarix.tl.ai.index.embed;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Encrypted;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.config.annotation.defaults.LongDefault;
import com.cyrarix.tl.ai.core.provider.ModelDiscoveryHelper;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * {@link Embedder} which calls an HTTP embedding endpoint speaking the OpenAI API.
 * 
 * <p>
 * The endpoint is expected to accept {@code POST {base-url}/v1/embeddings} with
 * {@code {"model": ..., "input": [...]}} and to answer with
 * {@code {"data": [{"index": ..., "embedding": [...]}, ...]}}.
 * </p>
 */
@Label("HTTP embedding endpoint")
public class OpenAiCompatibleEmbedder extends AbstractEmbedder<OpenAiCompatibleEmbedder.Config<?>> {

	/** Configuration options of a {@link OpenAiCompatibleEmbedder}. */
	public interface Config<I extends OpenAiCompatibleEmbedder> extends AbstractEmbedder.Config<I> {

		/** Property name of {@link #getBaseUrl()}. */
		String BASE_URL = "base-url";

		/** Property name of {@link #getModel()}. */
		String MODEL = "model";

		/** Property name of {@link #getApiKey()}. */
		String API_KEY = "api-key";

		/** Property name of {@link #getTimeoutSeconds()}. */
		String TIMEOUT_SECONDS = "timeout-seconds";

		/** Property name of {@link #getRetries()}. */
		String RETRIES = "retries";

		/** Property name of {@link #getRetryDelayMillis()}. */
		String RETRY_DELAY_MILLIS = "retry-delay-millis";

		/** Property name of {@link #getSendDimensions()}. */
		String SEND_DIMENSIONS = "send-dimensions";

		/**
		 * Base URL of the endpoint, e.g. {@code http://localhost:8080}. The path
		 * {@code /v1/embeddings} is added.
		 */
		@Name(BASE_URL)
		@Mandatory
		String getBaseUrl();

		/**
		 * Identification of the model as accepted by the endpoint.
		 */
		@Name(MODEL)
		@Mandatory
		String getModel();

		/**
		 * Optional API key, sent as {@code Authorization: Bearer ...}.
		 */
		@Name(API_KEY)
		@Encrypted
		@Nullable
		String getApiKey();

		/**
		 * Timeout of a single request in seconds.
		 */
		@Name(TIMEOUT_SECONDS)
		@IntDefault(60)
		int getTimeoutSeconds();

		/**
		 * Number of retries on transport errors and on {@code 429}/{@code 5xx} responses.
		 */
		@Name(RETRIES)
		@IntDefault(3)
		int getRetries();

		/**
		 * Initial backoff between the retries in milliseconds. Doubled with every further retry.
		 */
		@Name(RETRY_DELAY_MILLIS)
		@LongDefault(1000)
		long getRetryDelayMillis();

		/**
		 * Whether to send the requested {@link Embedder#dimensions()} as the "dimensions" parameter.
		 */
		@Name(SEND_DIMENSIONS)
		boolean getSendDimensions();

	}

	private final HttpClient _client;

	private final URI _endpoint;

	/**
	 * Creates an {@link OpenAiCompatibleEmbedder}.
	 * 
	 * @param context
	 *        The context to collect instantiation errors in.
	 * @param config
	 *        The configuration of this instance.
	 */
	@CalledByReflection
	public OpenAiCompatibleEmbedder(InstantiationContext context, Config<?> config) {
		super(context, config);

		// The 30-second connect timeout is fixed. The configured timeout applies to each whole
		// request in request().
		_client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
		_endpoint =
			URI.create(ModelDiscoveryHelper.normalizeBaseUrl(config.getBaseUrl()) + "/v1/embeddings");

	}

	@Override
	public String modelId() {
		// The model name doubles as the model identification, so changing it alters the
		// fingerprint and makes existing indexes incompatible.
		return getConfig().getModel();
	}

	@Override
	protected List<float[]> embedBatch(List<String> texts) throws EmbeddingException {
		String body = requestBody(texts);
		String failure = null;
		long delay = getConfig().getRetryDelayMillis();
		// The first try does not count as a retry, so 3 retries give 4 attempts. With the
		// defaults, the waits are 1000, 2000 and 4000 ms. A negative retry count makes no attempt
		// at all and ends with a null failure.
		int attempts = getConfig().getRetries() + 1;
		for (int attempt = 1; attempt <= attempts; attempt++) {
			try {
				HttpResponse<String> response =
					_client.send(request(body), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				int status = response.statusCode();
				if (status == 200) {
					return parse(response.body(), texts.size());
				}

				failure = "HTTP " + status + ": " + abbreviate(response.body());
				// Only 429 and 5xx responses fall through to a retry; any other non-200 status,
				// including 3xx and 4xx, ends at once.
				if (status != 429 && status < 500) {
					// An error of this kind will not be cured by another try.
					throw new EmbeddingException("Embedding endpoint " + _endpoint
						+ " refused the request, " + failure);
				}
			} catch (IOException ex) {
				// Transport errors are worth another try.
				failure = ex.getClass().getSimpleName() + ": " + ex.getMessage();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so callers further up can still see the interruption
				// after the exception.
				Thread.currentThread().interrupt();
				throw new EmbeddingException("Interrupted while embedding.", ex);
			}

			// There is no wait after the last attempt; the loop ends and the last failure is
			// reported.
			if (attempt < attempts) {
				Logger.info("Embedding request to " + _endpoint + " failed (" + failure + "), attempt "
					+ attempt + " of " + attempts + ".", OpenAiCompatibleEmbedder.class);
				sleep(delay);
				// The delay doubles with no upper limit, so many retries lead to long waits.
				delay *= 2;
			}
		}
		throw new EmbeddingException("Embedding endpoint " + _endpoint + " failed " + attempts
			+ " times, last: " + failure);
	}

	private HttpRequest request(String body) {
		HttpRequest.Builder builder =
			HttpRequest.newBuilder(_endpoint)
				.timeout(Duration.ofSeconds(getConfig().getTimeoutSeconds()))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		String key = getConfig().getApiKey();
		// A blank key is treated like no key, so no empty Bearer header is sent.
		if (key != null && !key.isBlank()) {
			builder.header("Authorization", "Bearer " + key);
		}
		return builder.build();
	}

	private String requestBody(List<String> texts) throws EmbeddingException {
		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			json.beginObject();
			json.name("model").value(getConfig().getModel());
			json.name("input").beginArray();
			for (String text : texts) {
				json.value(text);
			}
			json.endArray();
			// Only sent when configured, because endpoints that do not know the parameter may
			// reject the request. Without it, the result is truncated locally in finish().
			if (getConfig().getSendDimensions()) {
				json.name("dimensions").value(dimensions());
			}
			// Asks for plain float arrays, which is the only format readVector can parse.
			json.name("encoding_format").value("float");
			json.endObject();
		} catch (IOException ex) {
			throw new EmbeddingException("Cannot write the embedding request.", ex);
		}
		return buffer.toString();
	}

	private static List<float[]> parse(String body, int expected) throws EmbeddingException {
		// The answer may not list the vectors in the order of the texts.
		TreeMap<Integer, float[]> byIndex = new TreeMap<>();
		try (JsonReader json = new JsonReader(new StringR(body))) {
			json.beginObject();
			while (json.hasNext()) {
				if ("data".equals(json.nextName())) {
					json.beginArray();
					while (json.hasNext()) {
						Integer index = null;
						float[] vector = null;
						json.beginObject();
						while (json.hasNext()) {
							switch (json.nextName()) {
								case "index":
									index = json.nextInt();
									break;
								case "embedding":
									vector = readVector(json);
									break;
								default:
									json.skipValue();
							}
						}
						json.endObject();
						if (vector == null) {
							throw new EmbeddingException("An embedding entry has no vector.");
						}
						// An entry without an index takes the next position by count. A duplicate
						// index overwrites the earlier vector, which the size check below then
						// reports.
						byIndex.put(index == null ? byIndex.size() : index.intValue(), vector);
					}
					json.endArray();
				} else {
					// Other entries are of no interest here.
					json.skipValue();
				}
			}
			json.endObject();
		} catch (IOException | RuntimeException ex) {
			throw new EmbeddingException("Cannot read the embedding answer: " + abbreviate(body), ex);
		}
		if (byIndex.size() != expected) {
			throw new EmbeddingException("The embedding answer has " + byIndex.size()
				+ " vectors for " + expected + " texts.");
		}
		// The TreeMap returns the vectors in ascending index order, which restores the order of
		// the texts even if the endpoint sends them shuffled.
		return new ArrayList<>(byIndex.values());
	}

	private static float[] readVector(JsonReader json) throws IOException {
		List<Float> values = new ArrayList<>();
		json.beginArray();
		while (json.hasNext()) {
			values.add((float) json.nextDouble());
		}
		json.endArray();

		float[] result = new float[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}

	private static String abbreviate(String text) {
		if (text == null) {
			return "";
		}
		// Limits error and log messages to 300 characters of the response body.
		return text.length() > 300 ? text.substring(0, 300) + "..." : text;
	}

	private static void sleep(long millis) throws EmbeddingException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			// Restores the interrupt flag and stops retrying instead of waiting further.
			throw new EmbeddingException("Interrupted while waiting to retry.", ex);
		}
	}

}
