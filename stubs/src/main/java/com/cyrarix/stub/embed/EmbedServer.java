/*
 * Stand-in for an OpenAI-compatible embeddings service, which the index's OpenAiCompatibleEmbedder
 * calls: POST /v1/embeddings answers each input text with a hashed bag-of-words vector computed from
 * its words, so texts sharing words come out similar. Start:
 * java -cp "$(cat app/target/classpath.txt)" com.cyrarix.stub.embed.EmbedServer [port [dimensions]]
 */
package com.cyrarix.stub.embed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An embeddings server on the loopback address.
 */
public final class EmbedServer {

	private final int _dimensions;

	private EmbedServer(int dimensions) {
		_dimensions = dimensions;
	}

	/**
	 * Starts the server: {@code EmbedServer [port [dimensions]]}, by default on port 8701 with 256
	 * dimensions.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8701;
		int dimensions = args.length > 1 ? Integer.parseInt(args[1]) : 256;
		HttpServer server = start(port, dimensions);
		System.out.println("Embeddings stand-in listening on http://127.0.0.1:" + server.getAddress().getPort()
			+ " with " + dimensions + " dimensions");
	}

	/**
	 * Starts the server on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, int dimensions) throws IOException {
		EmbedServer embed = new EmbedServer(dimensions);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", embed::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/v1/embeddings")) {
				send(exchange, 404, error("Only POST /v1/embeddings is served."));
				return;
			}
			JsonObject request;
			try {
				request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			} catch (RuntimeException ex) {
				send(exchange, 400, error("The body is no JSON object: " + ex.getMessage()));
				return;
			}
			List<String> inputs = new ArrayList<>();
			JsonElement input = request.get("input");
			if (input != null && input.isJsonArray()) {
				for (JsonElement text : input.getAsJsonArray()) {
					inputs.add(text.getAsString());
				}
			} else if (input != null && input.isJsonPrimitive()) {
				inputs.add(input.getAsString());
			} else {
				send(exchange, 400, error("The request has no input."));
				return;
			}
			int dimensions = request.has("dimensions") ? request.get("dimensions").getAsInt() : _dimensions;
			JsonArray data = new JsonArray();
			int tokens = 0;
			for (int i = 0; i < inputs.size(); i++) {
				JsonObject item = new JsonObject();
				item.addProperty("object", "embedding");
				item.addProperty("index", i);
				JsonArray vector = new JsonArray();
				for (float x : embed(inputs.get(i), dimensions)) {
					vector.add(x);
				}
				item.add("embedding", vector);
				data.add(item);
				tokens += words(inputs.get(i)).size();
			}
			JsonObject usage = new JsonObject();
			usage.addProperty("prompt_tokens", tokens);
			usage.addProperty("total_tokens", tokens);
			JsonObject answer = new JsonObject();
			answer.addProperty("object", "list");
			answer.add("data", data);
			answer.addProperty("model", request.has("model") ? request.get("model").getAsString() : "hashed-words");
			answer.add("usage", usage);
			send(exchange, 200, answer.toString());
		}
	}

	/**
	 * The vector of the text: each word adds one to the dimension its hash falls on, with the sign
	 * of another bit of its hash; the result has length 1.
	 */
	static float[] embed(String text, int dimensions) {
		float[] vector = new float[dimensions];
		for (String word : words(text)) {
			int hash = word.hashCode();
			vector[Math.floorMod(hash, dimensions)] += (hash & 0x10000) == 0 ? 1 : -1;
		}
		double norm = 0;
		for (float x : vector) {
			norm += x * x;
		}
		if (norm == 0) {
			// A text without words points along the first axis.
			vector[0] = 1;
			return vector;
		}
		float length = (float) Math.sqrt(norm);
		for (int n = 0; n < dimensions; n++) {
			vector[n] /= length;
		}
		return vector;
	}

	private static List<String> words(String text) {
		List<String> result = new ArrayList<>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!word.isEmpty()) {
				result.add(word);
			}
		}
		return result;
	}

	private static String error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		JsonObject result = new JsonObject();
		result.add("error", error);
		return result.toString();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
