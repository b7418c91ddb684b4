package com.cyrarix.tl.ai.core.citation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.TLContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * The archived copy of a page is served to the account that read it, confined, and to nobody
 * else: others get the same answer as for a handle that does not exist.
 */
public class TestArchivedPageServlet extends BasicTestCase {

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestArchivedPageServlet.class), PageArchive.Module.INSTANCE));
	}

	public void testOnlyTheReaderGetsTheCopy() throws Exception {
		Person reader = TestPerson.createPerson("archive-reader");
		TestPerson.createPerson("archive-other");
		ReadingList list = new ReadingList();
		list.add(new ReadSource("web", "https://pumps.example/rho", "Rho <pump>", "https://pumps.example/rho",
			"The rho pump needs a **valve**.\n\n<script>alert(1)</script>", "", Instant.parse("2026-03-01T10:00:00Z")));
		ThreadContextManager.inContext(new TLContext(reader), () -> {
			PageArchive.flush(list);
			return null;
		});
		String handle = PageArchive.handleOf(list.find("https://pumps.example/rho").archiveUrl());

		Map<String, Object> ok = get(handle, "archive-reader");
		assertEquals(200, ok.get("status"));
		assertTrue(String.valueOf(ok.get("Content-Security-Policy")).startsWith("default-src 'none'"));
		String body = (String) ok.get("body");
		assertTrue(body, body.contains("<strong>valve</strong>"));
		assertFalse("Markup of the page is shown as text: " + body, body.contains("<script>"));
		assertTrue(body, body.contains("as an agent read it on 2026-03-01 10:00 UTC"));

		assertEquals(404, get(handle, "archive-other").get("status"));
		assertEquals(404, get("no-such-handle", "archive-reader").get("status"));
		assertEquals(401, get(handle, null).get("status"));
	}

	/** Serves a GET of the given handle to the given account, and what the response got. */
	private static Map<String, Object> get(String handle, String account) throws Exception {
		Map<String, Object> answer = new HashMap<>();
		answer.put("status", 200);
		StringWriter body = new StringWriter();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
			TestArchivedPageServlet.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> switch (method.getName()) {
				case "getPathInfo" -> "/" + handle;
				case "getRequestURI" -> "/archived-page/" + handle;
				case "getUserPrincipal" -> account == null ? null : (Principal) () -> account;
				default -> null;
			});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
			TestArchivedPageServlet.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
			(proxy, method, args) -> {
				switch (method.getName()) {
					case "sendError" -> answer.put("status", args[0]);
					case "setHeader" -> answer.put((String) args[0], args[1]);
					case "getWriter" -> {
						return new PrintWriter(body);
					}
					default -> {
						// Nothing to note.
					}
				}
				return null;
			});
		new ArchivedPageServlet().doGet(request, response);
		answer.put("body", body.toString());
		return answer;
	}
}
