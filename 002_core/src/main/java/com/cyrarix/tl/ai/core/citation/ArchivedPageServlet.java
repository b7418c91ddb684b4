package com.cyrarix.tl.ai.core.citation;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.xml.TagUtil;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.SignedInContentServlet;
import com.cyrarix.tl.ai.core.execution.model.ArchivedPage;
import com.cyrarix.tl.ai.core.scripting.Converters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;

/**
 * Serves archived source pages recorded by {@link PageArchive}.
 *
 * <p>A citation must keep linking to the page it was drawn from even after that page has moved or
 * died. Every archived source is therefore looked up by a short handle and served back from here.</p>
 *
 * <p>Served as {@code text/html} from the application's own origin, so it is deliberately confined:
 * the archived text is page content and may carry markup or an injected instruction, none of which
 * may reach a script context here. Under
 * {@code Content-Security-Policy: default-src 'none'} the rendering cannot load, execute, or fetch
 * anything — Markdown is converted to HTML rather than served raw, so the copy reads as text and
 * stays legible. Access is decided by {@link PageArchive#mayRead}.</p>
 *
 * @see PageArchive
 */
public class ArchivedPageServlet extends SignedInContentServlet {

	/** No external resources, no script, but styles, which the page renders with. */
	private static final String CONTENT_SECURITY_POLICY =
		"default-src 'none'; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'; "
			+ "frame-ancestors 'self'";

	private static final DateTimeFormatter TIME =
		DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
			.withZone(ZoneOffset.UTC);

	@Override
	protected String subSessionName() {
		return "tl-ai-archived-page";
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Person account = account(req);
		if (account == null) {
			Logger.info("Refused " + describe(req, null) + ": not authenticated.",
				ArchivedPageServlet.class);
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not authenticated.");
			return;
		}
		String handle = extractId(req.getPathInfo());
		// When the archive module is inactive, or the path carries no handle, the request falls
		// through to the same 404 as an unknown handle.
		Optional<ArchivedPage> found = handle == null || !PageArchive.Module.INSTANCE.isActive()
			? Optional.empty()
			: PageArchive.getInstance().findByHandle(handle);
		// An existing page the account may not read gets the same 404 as a missing one, so
		// responses never reveal which handles exist.
		if (found.isEmpty() || !PageArchive.mayRead(found.get(), account)) {
			Logger.info(
				"Refused " + describe(req, account) + ": no readable archived page for that handle.",
				ArchivedPageServlet.class);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		ArchivedPage page = found.get();

		// Headers must be set before getWriter; once output is committed they would be ignored.
		// The charset here also fixes how the writer encodes.
		resp.setContentType("text/html; charset=utf-8");
		resp.setHeader("Content-Security-Policy", CONTENT_SECURITY_POLICY);
		resp.setHeader("X-Content-Type-Options", "nosniff");
		// Private so shared caches never store a page whose access depends on the signed-in
		// account.
		resp.setHeader("Cache-Control", "private, max-age=3600");
		resp.setHeader("Referrer-Policy", "no-referrer");

		PrintWriter out = resp.getWriter();
		out.write(render(page));
		out.flush();
	}

	/**
	 * The page a reader sees at the handle: the archived text, labelled for what it is — a
	 * snapshot, not a claim to be a live page — with the provenance a citation is judged by.
	 */
	static String render(ArchivedPage page) {
		// A missing title falls back to the address, so the title and heading are never empty
		// unless the address is empty too.
		String url = page.getUrl() == null ? "" : page.getUrl();
		String title = page.getTitle() == null || page.getTitle().isBlank() ? url : page.getTitle();
		Date fetchedAt = page.getFetchedAt();
		String when = fetchedAt == null ? "" : TIME.format(fetchedAt.toInstant());

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
			.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
			.append("<title>").append(TagUtil.encodeXML(title)).append("</title>")
			.append("<style>body{font:15px/1.55 system-ui,sans-serif;max-width:46rem;margin:0 auto;")
			.append("padding:1rem 1.25rem;color:#1f2328;background:#fff}")
			.append(".archived{border:1px solid #d0d7de;border-radius:6px;background:#f6f8fa;")
			.append("padding:.6rem .8rem;margin-bottom:1.5rem;font-size:13px;color:#57606a}")
			.append(".archived a{color:#0969da;word-break:break-all}")
			.append("pre,code{white-space:pre-wrap;word-break:break-word}")
			.append("@media (prefers-color-scheme:dark){body{color:#e6edf3;background:#0d1117}")
			.append(".archived{background:#161b22;border-color:#30363d;color:#8b949e}")
			.append(".archived a{color:#4493f8}}</style></head><body>")
			.append("<div class=\"archived\">Archived copy of ");
		// Only a web address becomes a link; anything else is printed as encoded text, so no other
		// scheme can end up in an href.
		if (ReadingList.isWebAddress(url)) {
			html.append("<a href=\"").append(TagUtil.encodeXMLAttribute(url))
				.append("\" rel=\"noopener noreferrer\" target=\"_blank\">")
				.append(TagUtil.encodeXML(url)).append("</a>");
		} else {
			html.append(TagUtil.encodeXML(url));
		}
		html.append(", as an agent read it");
		if (!when.isEmpty()) {
			html.append(" on ").append(TagUtil.encodeXML(when));
		}
		html.append(". The page may have changed since.</div>")
			.append("<h1>").append(TagUtil.encodeXML(title)).append("</h1>")
			.append(Converters.markdownToHtmlString(PageArchive.text(page)))
			.append("</body></html>");
		return html.toString();
	}

}
