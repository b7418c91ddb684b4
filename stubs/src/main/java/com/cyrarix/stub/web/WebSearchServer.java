/*
 * Stand-in for the web search services the project's search engines call (Tavily's POST /search,
 * Brave's GET /res/v1/web/search): one HTTP server on the loopback address that searches a small
 * folder of HTML pages word by word and also serves those pages under /pages/<file>. Start:
 * java -cp "$(cat app/target/classpath.txt)" com.cyrarix.stub.web.WebSearchServer [port [folder]];
 * without a folder it serves the pages shipped next to this class.
 */
package com.cyrarix.stub.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A web search server over a folder of pages.
 */
public final class WebSearchServer {

	private static final Pattern TITLE = Pattern.compile("(?is)<title>(.*?)</title>");

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	/** A page: its file name, title, visible text and the HTML served. */
	private record Page(String file, String title, String text, byte[] html) {/* data holder */}

	/** A page found for a query, with its score. */
	private record Hit(Page page, int score) {/* data holder */}

	private final List<Page> _pages;

	private String _base;

	private WebSearchServer(List<Page> pages) {
		_pages = pages;
	}

	/**
	 * Starts the server: {@code WebSearchServer [port [folder]]}, by default on port 8710.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8710;
		HttpServer server = start(port, args.length > 1 ? Path.of(args[1]) : null);
		System.out.println("Web search stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts the server on the loopback address.
	 *
	 * @param port
	 *        The port, or {@code 0} for any free one.
	 * @param folder
	 *        The folder of HTML pages, or <code>null</code> for the pages shipped with this class.
	 * @return The running server; its address holds the port.
	 */
	public static HttpServer start(int port, Path folder) throws IOException {
		WebSearchServer web = new WebSearchServer(folder != null ? read(folder) : readShipped());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		web._base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			try {
				web.handle(exchange);
			} catch (RuntimeException ex) {
				send(exchange, 400, "application/json", error(ex.getMessage()));
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static List<Page> readShipped() throws IOException {
		URI folder;
		try {
			folder = WebSearchServer.class.getResource("pages").toURI();
		} catch (java.net.URISyntaxException ex) {
			throw new IOException(ex);
		}
		if (!"jar".equals(folder.getScheme())) {
			return read(Path.of(folder));
		}
		try (FileSystem jar = FileSystems.newFileSystem(folder, Map.of())) {
			return read(jar.provider().getPath(folder));
		}
	}

	private static List<Page> read(Path folder) throws IOException {
		List<Page> pages = new ArrayList<>();
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : files.sorted().toList()) {
				byte[] html = Files.readAllBytes(file);
				String source = new String(html, StandardCharsets.UTF_8);
				Matcher title = TITLE.matcher(source);
				String text = source.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " ")
					.replaceAll("<[^>]*>", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
					.replaceAll("\\s+", " ").strip();
				pages.add(new Page(file.getFileName().toString(), title.find() ? title.group(1).strip() : "", text, html));
			}
		}
		return pages;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) && path.equals("/search")) {
			// Any Authorization value is accepted here, even one that holds no valid key, whereas
			// Tavily refuses a request whose API key it does not recognize.
			if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
				send(exchange, 401, "application/json", error("Unauthorized: missing API key."));
				return;
			}
			JsonObject request = new Gson().fromJson(
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
			send(exchange, 200, "application/json", tavily(request));
		} else if ("GET".equals(method) && path.equals("/res/v1/web/search")) {
			if (exchange.getRequestHeaders().getFirst("X-Subscription-Token") == null) {
				send(exchange, 401, "application/json", error("Unauthorized: missing subscription token."));
				return;
			}
			send(exchange, 200, "application/json", brave(parameters(exchange.getRequestURI().getRawQuery())));
		} else if ("GET".equals(method) && path.startsWith("/pages/")) {
			String name = path.substring("/pages/".length());
			for (Page page : _pages) {
				if (page.file().equals(name)) {
					send(exchange, 200, "text/html; charset=utf-8", page.html());
					return;
				}
			}
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "application/json", error("No such endpoint: " + method + " " + path));
		}
	}

	/** Answers a Tavily search request. */
	private byte[] tavily(JsonObject request) {
		String query = request.get("query").getAsString();
		int max = request.has("max_results") ? request.get("max_results").getAsInt() : 5;
		List<String> include = strings(request, "include_domains");
		List<String> exclude = strings(request, "exclude_domains");
		boolean raw = request.has("include_raw_content") && request.get("include_raw_content").getAsBoolean();
		JsonArray results = new JsonArray();
		List<Hit> hits = search(query, include, exclude, max);
		for (Hit hit : hits) {
			JsonObject result = new JsonObject();
			result.addProperty("title", hit.page().title());
			result.addProperty("url", url(hit.page()));
			result.addProperty("content", snippet(hit.page(), query));
			// The score is a raw count of matched words, with each title match counting three, not
			// the relevance between 0 and 1 that Tavily reports.
			result.addProperty("score", hit.score());
			if (raw) {
				result.addProperty("raw_content", hit.page().text());
			}
			results.add(result);
		}
		JsonObject response = new JsonObject();
		response.addProperty("query", query);
		boolean answer = request.has("include_answer") && request.get("include_answer").getAsBoolean();
		if (answer && !hits.isEmpty()) {
			// The answer is only the best-matching sentence of the top page, whereas Tavily writes
			// its answer with a language model.
			response.addProperty("answer", snippet(hits.get(0).page(), query));
		}
		response.add("results", results);
		return response.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Answers a Brave web search request. */
	private byte[] brave(Map<String, String> parameters) {
		// Brave takes domain filters as site: and -site: words of the query.
		List<String> words = new ArrayList<>();
		List<String> include = new ArrayList<>();
		List<String> exclude = new ArrayList<>();
		for (String word : parameters.getOrDefault("q", "").replaceAll("[()]", " ").split("\\s+")) {
			if (word.startsWith("site:")) {
				include.add(word.substring(5));
			} else if (word.startsWith("-site:")) {
				exclude.add(word.substring(6));
			} else if (!word.equalsIgnoreCase("OR")) {
				words.add(word);
			}
		}
		String query = String.join(" ", words);
		int count = Integer.parseInt(parameters.getOrDefault("count", "10"));
		JsonArray results = new JsonArray();
		for (Hit hit : search(query, include, exclude, count)) {
			JsonObject result = new JsonObject();
			result.addProperty("title", hit.page().title());
			result.addProperty("url", url(hit.page()));
			result.addProperty("description", snippet(hit.page(), query));
			results.add(result);
		}
		JsonObject web = new JsonObject();
		web.add("results", results);
		JsonObject response = new JsonObject();
		response.addProperty("type", "search");
		response.add("web", web);
		return response.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The pages that hold words of the query, best first: each occurrence of a query word in the
	 * text counts one, in the title three.
	 */
	private List<Hit> search(String query, List<String> include, List<String> exclude, int max) {
		List<String> terms = words(query);
		List<Hit> hits = new ArrayList<>();
		String host = URI.create(_base).getHost();
		// Every page has the same loopback host, so a domain filter keeps or drops all pages at
		// once, whereas the real services filter each result by its own domain.
		if ((!include.isEmpty() && !include.contains(host)) || exclude.contains(host)) {
			return hits;
		}
		for (Page page : _pages) {
			Map<String, Integer> counts = new HashMap<>();
			for (String word : words(page.text())) {
				counts.merge(word, 1, Integer::sum);
			}
			List<String> title = words(page.title());
			int score = 0;
			for (String term : terms) {
				score += counts.getOrDefault(term, 0);
				score += 3 * (int) title.stream().filter(term::equals).count();
			}
			if (score > 0) {
				hits.add(new Hit(page, score));
			}
		}
		hits.sort(Comparator.comparingInt(Hit::score).reversed());
		return hits.subList(0, Math.min(Math.max(max, 1), hits.size()));
	}

	/** The sentence of the page that holds most query words. */
	private static String snippet(Page page, String query) {
		List<String> terms = words(query);
		String best = "";
		int bestScore = -1;
		for (String sentence : page.text().split("(?<=[.!?])\\s+")) {
			List<String> words = words(sentence);
			int score = (int) terms.stream().filter(words::contains).count();
			if (score > bestScore) {
				best = sentence;
				bestScore = score;
			}
		}
		return best.length() > 300 ? best.substring(0, 300) : best;
	}

	private String url(Page page) {
		return _base + "/pages/" + page.file();
	}

	private static List<String> words(String text) {
		List<String> result = new ArrayList<>();
		Matcher matcher = WORD.matcher(text.toLowerCase(Locale.ROOT));
		while (matcher.find()) {
			result.add(matcher.group());
		}
		return result;
	}

	private static List<String> strings(JsonObject request, String name) {
		List<String> result = new ArrayList<>();
		if (request.has(name) && request.get(name).isJsonArray()) {
			request.getAsJsonArray(name).forEach(value -> result.add(value.getAsString()));
		}
		return result;
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private static byte[] error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", String.valueOf(message));
		return error.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
