/*
 * Tests the embedder against an in-process HTTP server bound to a free loopback port. setUp must
 * start the server before embedder() reads its port. Each test may replace _answers to script the
 * status, the order and the vector length of each reply. handle parses every request into
 * _received and answers with vectors built by direction from the received text, so assertVector
 * can recompute the expected unit vector. The tests then check the vectors and the recorded
 * requests: their count, inputs, path, header and model.
 */
package com.cyrarix.tl.ai.index.embed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.cyrarix.basic.config.ConfigurationReader;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.character.CharacterContents;
import com.cyrarix.tl.ai.index.lucene.Vectors;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import junit.framework.TestCase;

/**
 * Tests of the {@link OpenAiCompatibleEmbedder} against a small local HTTP server.
 * 
 * <p>
 * The server answers every text with a vector derived from the hash of the text, so that the
 * test knows what the answer for a text must be.
 * </p>
 */
public class TestOpenAiCompatibleEmbedder extends TestCase {

	/**
	 * What handle parsed from one request: the Authorization header, the model field, the input
	 * texts in order and the URI path.
	 */
	private record Received(String authorization, String model, List<String> input, String path) {
		// Immutable record.
	}

	/**
	 * Scripted reply for one request. With reversed set, the data entries are listed with the
	 * highest index first. dimensions is the length of each returned vector.
	 */
	private record Answer(int status, boolean reversed, int dimensions) {
		// Immutable record.
	}

	private HttpServer _server;

	/**
	 * The handler runs on a server thread while the test thread reads this queue, so a concurrent
	 * queue is used; it keeps requests in arrival order.
	 */
	private final ConcurrentLinkedQueue<Received> _received = new ConcurrentLinkedQueue<>();

	/**
	 * Answers for the nth request.
	 */
	private Function<Integer, Answer> _answers;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Port 0 lets the system pick a free port; the real port is read back through getAddress()
		// when building URLs.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", this::handle);
		_server.start();
		// Default reply: status 200, entries in index order, 8 numbers per vector. Tests that need
		// another reply set it before embedding.
		_answers = n -> new Answer(200, false, 8);
	}

	@Override
	protected void tearDown() throws Exception {
		_server.stop(0);
		super.tearDown();
	}

	/**
	 * With a batch size of 3, seven texts go out as three requests holding 3, 3 and 1 texts, so
	 * the third request carries only "g".
	 */
	public void testBatchesCarryManyTexts() throws EmbeddingException {
		Embedder embedder = embedder(4, 3, 0);
		List<String> texts = List.of("a", "b", "c", "d", "e", "f", "g");

		List<float[]> vectors = embedder.embedPassages(texts);

		assertEquals(7, vectors.size());
		List<Received> requests = new ArrayList<>(_received);
		assertEquals(3, requests.size());
		assertEquals(List.of("passage: a", "passage: b", "passage: c"), requests.get(0).input());
		assertEquals(List.of("passage: g"), requests.get(2).input());
		// The base URL ends in "/v1/", and the request is expected at "/v1/embeddings".
		assertEquals("/v1/embeddings", requests.get(0).path());
		// The configured api-key "secret" is expected as a Bearer token.
		assertEquals("Bearer secret", requests.get(0).authorization());
		assertEquals("test-model", requests.get(0).model());
		for (int i = 0; i < texts.size(); i++) {
			assertVector(texts.get(i), "passage: ", vectors.get(i));
		}
	}

	/**
	 * The prefixes arrive in the configuration as they are written in the XML, trailing space
	 * included.
	 */
	public void testPrefixesFromXmlKeepTheirSpace() throws Exception {
		String xml = "<embedder class=\"" + OpenAiCompatibleEmbedder.class.getName() + "\" base-url=\"http://127.0.0.1:"
			+ _server.getAddress().getPort() + "\" model=\"m\" dimensions=\"4\" query-prefix=\"query: \" passage-prefix=\"passage: \"/>";
		ConfigurationReader reader = new ConfigurationReader(
			SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
			Collections.singletonMap("embedder",
				TypedConfiguration.getConfigurationDescriptor(PolymorphicConfiguration.class)));
		reader.setSource(CharacterContents.newContent(xml));
		PolymorphicConfiguration<?> config = (PolymorphicConfiguration<?>) reader.read();
		// The instance is created from the class attribute of the polymorphic configuration read
		// from the XML.
		Embedder embedder = (Embedder) SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY.getInstance(config);

		embedder.embedQuery("Grundplatte");
		embedder.embedPassages(List.of("Base plate"));

		List<Received> requests = new ArrayList<>(_received);
		// The query was embedded first, so its request is first in the queue.
		assertEquals(List.of("query: Grundplatte"), requests.get(0).input());
		assertEquals(List.of("passage: Base plate"), requests.get(1).input());
	}

	/**
	 * The server may answer out of order. The vectors must nevertheless match the texts.
	 */
	public void testOrderFollowsTheIndex() throws EmbeddingException {
		// The server lists index 2 first. The assertions on positions 0 and 2 therefore only pass
		// if the vectors are placed by their index field, not by their position in the reply.
		_answers = n -> new Answer(200, true, 8);
		List<float[]> vectors = embedder(4, 10, 0).embedPassages(List.of("x", "y", "z"));
		assertVector("x", "passage: ", vectors.get(0));
		assertVector("z", "passage: ", vectors.get(2));
	}

	public void testQueryIsPrefixedAndCut() throws EmbeddingException {
		// The server sends 8 numbers but 4 are configured, so a length of 4 and a self dot product
		// of 1 show the vector was cut and brought to unit length.
		float[] vector = embedder(4, 10, 0).embedQuery("Grundplatte");
		assertEquals(4, vector.length);
		assertEquals(1.0, Vectors.dot(vector, vector), 0.00001);
		assertEquals(List.of("query: Grundplatte"), _received.peek().input());
	}

	public void testServerErrorIsRetried() throws EmbeddingException {
		// n counts the current request, starting at 1. The first request gets 503 and the second
		// gets 200, so with 2 retries allowed one retry suffices and two requests arrive.
		_answers = n -> n == 1 ? new Answer(503, false, 8) : new Answer(200, false, 8);
		List<float[]> vectors = embedder(4, 10, 2).embedPassages(List.of("a"));
		assertEquals(1, vectors.size());
		assertEquals(2, _received.size());
	}

	/**
	 * A refused request is not retried.
	 */
	public void testRefusalIsNotRetried() {
		// Even with 3 retries allowed, a 400 answer must produce exactly one request.
		_answers = n -> new Answer(400, false, 8);
		try {
			embedder(4, 10, 3).embedPassages(List.of("a"));
			fail("A refused request must fail.");
		} catch (EmbeddingException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("HTTP 400"));
		}
		assertEquals(1, _received.size());
	}

	public void testRetriesEnd() {
		// Every answer is 502. With 2 retries there are 1 + 2 = 3 requests, which the message
		// reports as "failed 3 times".
		_answers = n -> new Answer(502, false, 8);
		try {
			embedder(4, 10, 2).embedPassages(List.of("a"));
			fail("A failing server must fail the call.");
		} catch (EmbeddingException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("failed 3 times"));
		}
		assertEquals(3, _received.size());
	}

	/**
	 * Vectors shorter than the configured dimensions are refused.
	 */
	public void testShortVectorsAreRefused() {
		// The server sends 2 numbers per vector while 4 are configured.
		_answers = n -> new Answer(200, false, 2);
		try {
			embedder(4, 10, 0).embedPassages(List.of("a"));
			fail("A vector shorter than configured must be refused.");
		} catch (EmbeddingException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("2 dimensions"));
		}
	}

	/**
	 * A retry delay of 1 millisecond keeps the retry tests fast.
	 */
	private OpenAiCompatibleEmbedder embedder(int dimensions, int batch, int retries) {
		OpenAiCompatibleEmbedder.Config<OpenAiCompatibleEmbedder> config =
			TypedConfiguration.newConfigItem(OpenAiCompatibleEmbedder.Config.class);
		set(config, "base-url", "http://127.0.0.1:" + _server.getAddress().getPort() + "/v1/");
		set(config, "model", "test-model");
		set(config, "api-key", "secret");
		set(config, "dimensions", dimensions);
		set(config, "batch-size", batch);
		set(config, "query-prefix", "query: ");
		set(config, "passage-prefix", "passage: ");
		set(config, "retries", retries);
		set(config, "retry-delay-millis", 1L);
		return new OpenAiCompatibleEmbedder(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY, config);
	}

	private static void set(OpenAiCompatibleEmbedder.Config<?> config, String property, Object value) {
		config.update(config.descriptor().getProperty(property), value);
	}

	private static void assertVector(String text, String prefix, float[] actual) {
		// Rebuilds what the server sent for the prefixed text (8 numbers by default), cuts it to
		// the actual length and normalizes it. Two unit vectors have a dot product of 1 only if
		// they point the same way. For example, with actual length 4 only the first four numbers
		// take part.
		float[] expected = Vectors.normalized(Arrays.copyOf(direction(prefix + text, 8), actual.length));
		assertEquals(1.0, Vectors.dot(expected, actual), 0.00001);
	}

	/**
	 * A vector which depends on the text and has no zero numbers, so that it survives being
	 * cut to the configured dimensions and cut to unit length.
	 */
	private static float[] direction(String text, int dimensions) {
		float[] result = new float[dimensions];
		int hash = text.hashCode();
		for (int i = 0; i < dimensions; i++) {
			// Three bits of the hash, shifted by i, give 0 to 7, and adding 1 gives 1 to 8. No
			// number is zero, and the vector changes with the text.
			result[i] = ((hash >> i) & 7) + 1;
		}
		return result;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String model = null;
		List<String> input = new ArrayList<>();
		try (JsonReader json = new JsonReader(new StringR(body))) {
			json.beginObject();
			while (json.hasNext()) {
				// Only model and input are read; any other field is skipped.
				switch (json.nextName()) {
					case "model" -> model = json.nextString();
					case "input" -> {
						json.beginArray();
						while (json.hasNext()) {
							input.add(json.nextString());
						}
						json.endArray();
					}
					default -> json.skipValue();
				}
			}
			json.endObject();
		}
		// The request is recorded before the answer is chosen, so the count passed to _answers
		// includes this request.
		_received.add(new Received(exchange.getRequestHeaders().getFirst("Authorization"), model, input,
			exchange.getRequestURI().getPath()));
		Answer answer = _answers.apply(_received.size());
		StringBuilder out = new StringBuilder();
		// A status other than 200 gets a small error object instead of an embedding list.
		if (answer.status() != 200) {
			out.append("{\"error\":\"status ").append(answer.status()).append("\"}");
		} else {
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < input.size(); i++) {
				order.add(i);
			}
			// Reversing changes only the order of the entries; each entry still carries its true
			// index.
			if (answer.reversed()) {
				java.util.Collections.reverse(order);
			}
			out.append("{\"object\":\"list\",\"data\":[");
			for (int k = 0; k < order.size(); k++) {
				int i = order.get(k);
				if (k > 0) {
					out.append(',');
				}
				out.append("{\"object\":\"embedding\",\"index\":").append(i).append(",\"embedding\":[");
				// The vector is built from the input as received, prefix included, which is why
				// assertVector prepends the prefix.
				float[] vector = direction(input.get(i), answer.dimensions());
				for (int d = 0; d < vector.length; d++) {
					out.append(d > 0 ? "," : "").append(vector[d]);
				}
				out.append("]}");
			}
			out.append("],\"model\":\"").append(model).append("\"}");
		}
		byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
		// The byte count is used as the length, not the string length, because non-ASCII
		// characters take several bytes in UTF-8.
		exchange.sendResponseHeaders(answer.status(), bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
