package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.agent.RunCancellationBinding;
import com.cyrarix.tl.ai.core.scripting.Converters;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Tool that fetches a single web page or PDF by its URL and converts it to Markdown.
 *
 * <p>Documents larger than the answer window are returned piecewise: the answer ends with the
 * offset of the next piece, and the agent reads on by calling webFetch again with the same URL at
 * that offset. The extracted document is kept, so that reading on does not fetch it again.</p>
 *
 * <p>Refused URLs are answered with an error text, not thrown as exceptions.</p>
 *
 * <p>HTTP redirects are followed manually so that every hop runs through the same scheme, host,
 * policy and address checks as the initial URL.</p>
 */
public class WebFetchTool {

	/**
	 * Redirect hops after the first request; the loop runs at most MAX_REDIRECTS + 1 requests
	 * before the method gives up with a refusal.
	 */
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Download limit in bytes when no service is configured; a configured value is raised to at
	 * least 1024.
	 */
	static final int DEFAULT_MAX_BYTES = 20_000_000;

	/**
	 * The fetched text window a webFetch answer goes up to by default.
	 */
	public static final int DEFAULT_MAX_CHARS = 20_000;

	/** Documents kept for reading on in further pieces. */
	private static final FetchedDocuments DOCUMENTS = new FetchedDocuments();

	private static final String USER_AGENT = "TopLogic-AI-Agent/1.0 (+https://www.agent-home.example)";

	/**
	 * Elements removed before conversion to Markdown, so that scripts, navigation and form
	 * controls do not reach the text or the link list.
	 */
	private static final String JUNK_SELECTOR =
		"script,style,noscript,iframe,svg,head,nav,footer,header,form,button,input,select,template";

	private static final int EGRESS_SESSIONS = 4;

	private final UrlSafety.NameLookup _names;

	private final FilteringProxy _egress;

	private final HttpClient _client;

	private final FetchedDocuments _documents;

	/**
	 * The application-wide egress proxy and the client that talks through it, shared by every fetch
	 * tool created with the public constructor.
	 */
	private static final class Egress {

		/**
		 * Every target connection goes through this proxy, which resolves names with the SSRF
		 * resolver, so the address check also holds for the address that is actually connected to.
		 */
		static final FilteringProxy PROXY =
			FilteringProxy.start(host -> null, FilteringProxy.ssrfResolver(), EGRESS_SESSIONS);

		static final HttpClient CLIENT = clientThrough(PROXY);

	}

	/**
	 * Creates a fetch tool on the shared egress.
	 */
	public WebFetchTool() {
		// All public instances share one proxy, one client and one document store, so a read-on
		// can find a document that another instance fetched.
		this(UrlSafety.NameLookup.SYSTEM, Egress.PROXY, Egress.CLIENT, DOCUMENTS);
	}

	/** Creates a fetch tool with the given name lookup and egress, and its own document store. */
	WebFetchTool(UrlSafety.NameLookup names, FilteringProxy egress) {
		// The document store is separate, so instances built this way never see documents kept by
		// the shared store.
		this(names, egress, clientThrough(egress), new FetchedDocuments());
	}

	private WebFetchTool(UrlSafety.NameLookup names, FilteringProxy egress, HttpClient client,
			FetchedDocuments documents) {
		_names = names;
		_egress = egress;
		_client = client;
		_documents = documents;
	}

	/** The client that talks to the target through the given egress. */
	private static HttpClient clientThrough(FilteringProxy egress) {
		// Automatic redirects are turned off because fetch follows them itself and checks every
		// hop; if the client followed them, those hops would skip the checks.
		return HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15))
			.followRedirects(HttpClient.Redirect.NEVER)
			.proxy(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), egress.port())))
			.build();
	}

	@ToolMethod(description = "Fetch a single web page or PDF by its URL and return the main content as "
		+ "Markdown, preserving headings, links, lists and tables. Use after webSearch to read a specific "
		+ "result, or to read a URL the user provided. A long document is returned in parts: the answer then "
		+ "ends with the offset of the next part, and you read on by calling webFetch again with the same "
		+ "url and that offset. Only public http(s) documents are supported.",
		mode = ToolMode.READ, group = "egress", marking = AnswerMarking.TOOL, truncationHint = Integer.MAX_VALUE)
	public String webFetch(
			@P("The absolute http or https URL to fetch.") String url,
			@P(value = "Optional: the character offset to start reading at. Leave it out for the start of "
				+ "the document; to read on, give the offset that the previous answer for the same url names.",
				required = false) Integer offset) {
		if (url == null || url.isBlank()) {
			return "Error: url is required.";
		}
		// A missing offset means the start of the document.
		int start = offset == null ? 0 : offset.intValue();
		if (start < 0) {
			return "Error: offset must be 0 or more.";
		}
		WebToolsService service = WebToolsService.getInstance();
		// Without a service the timeout is 30 seconds; a configured value below 1 is raised to 1.
		int timeoutSeconds = Math.max(1, service != null ? service.getFetchTimeoutSeconds() : 30);
		int maxBytes = Math.max(1024, service != null ? service.getFetchMaxBytes() : DEFAULT_MAX_BYTES);
		int maxChars = windowChars();
		// The browsing policy in force now applies to every hop.
		BrowsingPolicy browsing = WebToolsService.currentPolicy();
		String requestedUrl = url.trim();
		// A URL the model has not seen in an answer or from the user is refused before any request
		// is sent.
		String unseen = UrlProvenance.refusal(requestedUrl);
		if (unseen != null) {
			return unseen;
		}
		try {
			// A read-on reuses the document the first piece was fetched from, checked again against
			// the current policy.
			FetchedDocument document = start > 0 ? _documents.get(requestedUrl) : null;
			if (document != null) {
				// Both the requested and the final URL are checked again, so a host blocked since
				// the first piece cannot be read on from the store.
				String offPolicy = refuseKept(browsing, requestedUrl, document.url());
				if (offPolicy != null) {
					return offPolicy;
				}
			} else {
				// The extracted text is cut to 4,000,000 characters before it is kept, which
				// bounds the memory each stored document takes.
				document = fetch(requestedUrl, browsing, timeoutSeconds, maxBytes).cutTo(4_000_000);
				_documents.put(requestedUrl, document);
			}
			String answer = renderWindow(requestedUrl, document, start, maxChars);
			// Matches the error case of renderWindow, so an offset past the end records neither
			// provenance nor a source.
			if (start > 0 && start >= document.text().length()) {
				return answer; // The refusal of renderWindow only: no source came from this.
			}
			// What the model has seen is put on record before the answer leaves.
			WebSources.read(requestedUrl, document.url(), document.title(), document.text(), start,
				windowEnd(document.text(), start, maxChars));
			UrlProvenance.record(document.url());
			for (String link : document.links()) {
				UrlProvenance.record(link);
			}
			// ...and exactly what was given out under this URL, so it is quotable verbatim.
			UrlProvenance.recordAllIn(documentKey(document), document.text());
			return answer;
		} catch (Refusal ex) {
			return ex.getMessage();
		} catch (CancellationException ex) {
			return "Error: web fetch was cancelled.";
		} catch (InterruptedException ex) {
			// The interrupt flag is set again so that callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			return "Error: web fetch was interrupted.";
		} catch (Exception ex) {
			Logger.error("Web fetch failed: " + ex.getMessage(), ex, WebFetchTool.class);
			return "Error: web fetch failed: " + ex.getMessage();
		}
	}

	/**
	 * Fetches the document behind the URL, following redirects by hand, and extracts its text.
	 * Package-private so that the offline tests' fixture web can serve its pages in its place.
	 */
	FetchedDocument fetch(String requestedUrl, BrowsingPolicy browsing, int timeoutSeconds, int maxBytes)
			throws Refusal, IOException, InterruptedException {
		String currentUrl = requestedUrl;
		int hop = 0;
		while (hop <= MAX_REDIRECTS) {
			URI uri;
			try {
				uri = URI.create(currentUrl);
			} catch (IllegalArgumentException ex) {
				throw new Refusal("Error: invalid URL: " + ex.getMessage());
			}
			String shape = UrlSafety.checkUrlShape(uri);
			if (shape != null) {
				throw new Refusal("Error: " + shape);
			}
			// The host policy is checked again on every hop, so a redirect cannot reach a host the
			// policy blocks.
			String offPolicy = browsing.refuseAccess(uri.getHost());
			if (offPolicy != null) {
				throw new Refusal("Error: " + BrowsingPolicies.audit(browsing, uri.getHost(), offPolicy));
			}
			// Checks the URL with the tool's name lookup before any request is sent.
			String validationError = UrlSafety.validateUrl(uri, _names);
			if (validationError != null) {
				throw new Refusal("Error: " + validationError);
			}
			HttpRequest request = HttpRequest.newBuilder(uri)
				.header("User-Agent", USER_AGENT)
				.header("Accept", "text/html,application/xhtml+xml,application/pdf,text/plain;q=0.9,*/*;q=0.8")
				.timeout(Duration.ofSeconds(timeoutSeconds))
				.GET()
				.build();
			HttpResponse<InputStream> response;
			try {
				response = RunCancellationBinding.whileBlocked(
					() -> _client.send(request, HttpResponse.BodyHandlers.ofInputStream()));
			} catch (IOException ex) {
				// A 403 refusal by the egress is answered as a refusal.
				String message = String.valueOf(ex.getMessage());
				// A proxy refusal of a CONNECT tunnel can arrive as an IOException whose message
				// holds the status; only a reason the egress knows becomes a refusal, otherwise
				// the exception is thrown again.
				String refusal = message.contains("403") ? _egress.refusalFor(uri.getHost()) : null;
				if (refusal != null) {
					throw new Refusal("Error: " + refusal);
				}
				throw ex;
			}
			int status = response.statusCode();
			// The egress marks its own refusals with a header: answer with its reason.
			if (status == 403 && response.headers().firstValue("x-tl-browser-policy-refused").isPresent()) {
				String refusal = _egress.refusalFor(uri.getHost());
				if (refusal != null) {
					discard(response);
					throw new Refusal("Error: " + refusal);
				}
			}
			if (status >= 300 && status < 400) {
				// The body is drained and closed before redirecting, so the connection is freed.
				discard(response);
				Optional<String> location = response.headers().firstValue("location");
				if (location.isEmpty()) {
					throw new Refusal("Error: redirect (HTTP " + status + ") without a Location header.");
				}
				// A relative Location is resolved against the current URI; the new URL is checked
				// fully on the next turn of the loop.
				currentUrl = uri.resolve(location.get()).toString();
				hop++;
				continue;
			}
			if (status / 100 != 2) {
				discard(response);
				throw new Refusal("Error: fetch failed (HTTP " + status + ") for " + currentUrl);
			}
			String contentType = response.headers().firstValue("content-type").orElse("").toLowerCase();
			Body body = readLimited(response.body(), maxBytes);
			// currentUrl is the final URL after redirects, so relative links resolve against the
			// page that was actually served.
			return extract(currentUrl, contentType, body, maxBytes);
		}
		throw new Refusal(
			"Error: too many redirects (more than " + MAX_REDIRECTS + ") starting from " + requestedUrl);
	}

	/**
	 * Turns the downloaded response into a {@link FetchedDocument}: PDFs are detected and their text
	 * extracted, HTML is reduced to Markdown, other text is passed through.
	 *
	 * @throws Refusal
	 *         if the document is an incomplete or unreadable PDF, or not a text document
	 */
	private static FetchedDocument extract(String url, String contentType, Body body, int maxBytes) throws Refusal {
		if (PdfText.isPdf(contentType, body.bytes())) {
			// A cut PDF cannot be parsed, so it is refused instead of being read in part; HTML and
			// plain text that were cut are still used.
			if (!body.complete()) {
				throw new Refusal("Error: the PDF at " + url + " is larger than the " + maxBytes
						+ " bytes this application reads (fetch-max-bytes); cannot extract text.");
			}
			try {
				return PdfText.extract(url, body.bytes());
			} catch (PdfText.PdfException ex) {
				throw new Refusal("Error: " + ex.getMessage());
			}
		}
		// Decodes with the header's charset, or with UTF-8 if none is given or it is unknown.
		String text = new String(body.bytes(), charsetOf(contentType));
		if (contentType.contains("html") || contentType.contains("xml")
			|| (contentType.isEmpty() && looksLikeHtml(text))) {
			Document page = Jsoup.parse(text, url);
			String title = page.title();
			List<String> links = new ArrayList<>();
			String markdown = htmlToMarkdown(page, links).strip();
			return new FetchedDocument(url, title, markdown, List.of(), List.copyOf(links));
		}
		// A body with no content type that does not look like HTML is passed through as plain
		// text.
		if (contentType.startsWith("text/") || contentType.contains("json") || contentType.isEmpty()) {
			return new FetchedDocument(url, "", text.strip());
		}
		throw new Refusal("Fetched " + url + " (" + contentType
				+ "), but it is not a text, HTML or PDF document; cannot extract text.");
	}

	/**
	 * The key the text of this fetched document is recorded under, built from its URL and text.
	 */
	private static String documentKey(FetchedDocument document) {
		String text = document.text();
		return "document:" + document.url() + "#" + text.length() + ":" + text.hashCode();
	}

	/**
	 * The refusal of either address of a kept document under the policy in force now, the requested
	 * URL first, or <code>null</code> if both are allowed.
	 */
	private static String refuseKept(BrowsingPolicy browsing, String requestedUrl, String finalUrl) {
		for (String address : new String[] { requestedUrl, finalUrl }) {
			String host = URI.create(address).getHost();
			String offPolicy = browsing.refuseAccess(host);
			if (offPolicy != null) {
				return "Error: " + BrowsingPolicies.audit(browsing, host, offPolicy);
			}
		}
		return null;
	}

	/**
	 * The answer for the window of the extracted document that starts at the given offset: the text
	 * wrapped as untrusted page content, with a trailing note that names the extent of the window
	 * and, when more text follows, the offset at which reading on continues. For a PDF the note also
	 * names the pages the window comes from. A window that covers the whole document carries no
	 * note.
	 */
	static String renderWindow(String requestedUrl, FetchedDocument document, int offset, int maxChars) {
		String text = document.text();
		int length = text.length();
		// Offset 0 is accepted even for an empty document, so an empty page gives an empty
		// envelope and no error.
		if (offset > 0 && offset >= length) {
			return "Error: offset " + offset + " is at or past the end of the document from " + requestedUrl
					+ ", which has " + length + " characters.";
		}
		int end = windowEnd(text, offset, maxChars);
		String out = UntrustedEnvelope.PAGE_CONTENT.wrap(document.url(), text.substring(offset, end));
		if (offset == 0 && end == length) {
			return out;
		}
		StringBuilder note = new StringBuilder(out);
		note.append("\n\n[This is characters ").append(offset).append(" to ").append(end).append(" of ")
				.append(length);
		if (document.pageCount() > 0) {
			// pageAt(end - 1) names the page of the last character in the window, because end is
			// exclusive.
			note.append(", PDF pages ").append(document.pageAt(offset)).append(" to ")
					.append(document.pageAt(end - 1)).append(" of ").append(document.pageCount());
		}
		note.append(".");
		if (end < length) {
			note.append(" To read on, call webFetch with the same url and offset=").append(end).append(".]");
		} else {
			note.append(" This is the end of the document.]");
		}
		return note.toString();
	}

	/**
	 * The size of a window, as configured, at least 256 characters.
	 */
	public static int windowChars() {
		WebToolsService service = WebToolsService.getInstance();
		return Math.max(256, service != null ? service.getFetchMaxChars() : DEFAULT_MAX_CHARS);
	}

	/**
	 * The end of the window starting at <code>offset</code>: bounded by <code>maxChars</code> and,
	 * as far as possible, moved back to a paragraph, line or word break so that the next piece does
	 * not begin in the middle of a word (a text without any such break is cut at the bound).
	 *
	 * @return an exclusive end index
	 */
	public static int windowEnd(String text, int offset, int maxChars) {
		// Uses long so that offset + maxChars cannot overflow when the offset is close to
		// Integer.MAX_VALUE.
		int hardEnd = (int) Math.min(text.length(), (long) offset + maxChars);
		if (hardEnd == text.length()) {
			return hardEnd;
		}
		// A break is only used if it lies in the last fifth of the window. Example: offset 0 and
		// maxChars 20000 give earliest 16000, so no piece is shorter than 16000 characters unless
		// it is the last one.
		int earliest = offset + maxChars * 4 / 5;
		for (String separator : new String[] { "\n\n", "\n", " " }) {
			// Each separator is searched so that it ends no later than hardEnd; the window then
			// ends just after the separator.
			int at = text.lastIndexOf(separator, hardEnd - separator.length());
			if (at >= earliest) {
				return at + separator.length();
			}
		}
		// Never split a surrogate pair.
		return Character.isHighSurrogate(text.charAt(hardEnd - 1)) ? hardEnd - 1 : hardEnd;
	}

	/**
	 * Checks a URL against the {@link UrlSafety} rules.
	 *
	 * <p>Returns an explanation if the URL must not be fetched.</p>
	 */
	static String validateUrl(URI uri) {
		return UrlSafety.validateUrl(uri);
	}

	/** A short sniff for a missing Content-Type: does the body look like HTML at its start? */
	private static boolean looksLikeHtml(String body) {
		// Only the first 512 characters are examined, so a large body is not scanned in full.
		String head = body.length() > 512 ? body.substring(0, 512) : body;
		head = head.toLowerCase();
		return head.contains("<html") || head.contains("<!doctype html") || head.contains("<body")
				|| head.contains("<div") || head.contains("<p>");
	}

	/**
	 * Converts an HTML page to clean, readable Markdown, keeping links.
	 *
	 * <p>Noise and invisible elements are removed from the parsed page first. Conversion is
	 * delegated to {@link Converters#htmlToMarkdown}. Relative links and image sources are resolved
	 * against the page URL, so the model always works with absolute links; the link targets are
	 * also collected.</p>
	 */
	static String htmlToMarkdown(String html, String baseUrl) {
		return htmlToMarkdown(Jsoup.parse(html, baseUrl), new ArrayList<>());
	}

	private static String htmlToMarkdown(Document document, List<String> links) {
		document.select(JUNK_SELECTOR).remove();

		// A parsed document normally has a body; if not, the whole document is used as the root.
		Element root = document.body() != null ? document.body() : document;

		for (Element link : root.select("a[href]")) {
			String absolute = link.absUrl("href");
			// absUrl returns an empty string when a link cannot be resolved; such links keep their
			// original href and are not collected.
			if (!absolute.isEmpty()) {
				link.attr("href", absolute);
				links.add(absolute);
			}
		}
		for (Element image : root.select("img[src]")) {
			String absolute = image.absUrl("src");
			if (!absolute.isEmpty()) {
				image.attr("src", absolute);
			}
		}

		String markdown = Converters.htmlToMarkdown(root.html());
		// Collapse the big whitespace gaps of a flat HTML tree.
		return markdown.replaceAll("\\n{3,}", "\n\n").strip();
	}

	/**
	 * Drains and closes a response we will not read.
	 */
	private static void discard(HttpResponse<InputStream> response) throws IOException {
		try (InputStream body = response.body()) {
			body.readAllBytes();
		}
	}

	/**
	 * The downloaded bytes and whether they are all of the document.
	 *
	 * @param bytes
	 *        The document, cut at the fetch-max-bytes limit if it is larger.
	 * @param complete
	 *        Whether <code>bytes</code> is the document in full.
	 */
	private record Body(byte[] bytes, boolean complete) {/* data holder */}

	/**
	 * A fetch that must not answer from this document: the answer is the whole message.
	 */
	private static final class Refusal extends Exception {

		Refusal(String answer) {
			super(answer);
		}

	}

	/**
	 * Reads a response body, never storing more than <code>maxBytes</code>.
	 */
	private static Body readLimited(InputStream in, int maxBytes) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int total = 0;
			int read;
			while ((read = in.read(chunk)) != -1) {
				// The last chunk is cut to fill the limit exactly, and the read stops without
				// reading the rest of the stream.
				if (total + read > maxBytes) {
					buffer.write(chunk, 0, maxBytes - total);
					return new Body(buffer.toByteArray(), false);
				}
				buffer.write(chunk, 0, read);
				total += read;
			}
			return new Body(buffer.toByteArray(), true);
		}
	}

	private static java.nio.charset.Charset charsetOf(String contentType) {
		int idx = contentType.indexOf("charset=");
		if (idx >= 0) {
			String name = contentType.substring(idx + "charset=".length()).trim();
			int semi = name.indexOf(';');
			if (semi >= 0) {
				name = name.substring(0, semi).trim();
			}
			// Strips quotes from a quoted value such as charset="utf-8".
			name = name.replace("\"", "");
			try {
				// An unknown or badly formed name gives UTF-8 and never an exception.
				if (!name.isEmpty() && java.nio.charset.Charset.isSupported(name)) {
					return java.nio.charset.Charset.forName(name);
				}
			} catch (Exception ex) {
				// Fall through to the UTF-8 default.
			}
		}
		return StandardCharsets.UTF_8;
	}

}
