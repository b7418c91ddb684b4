/*
 * Starts the web application on a free port with a realm file of four accounts, then creates an
 * archived page copy for one account and a screenshot for another. It fetches both over HTTP with
 * Basic credentials. Each test checks that the owner gets the content with the expected headers,
 * while another signed-in account and an unknown id both get 404. A request without credentials
 * gets 401. setUp writes the realm before serving and tearDown stops the server, and the helper
 * get resolves paths against the server's URI, so callers pass paths without their leading slash.
 */
package com.cyrarix.tl.ai.core;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import org.eclipse.jetty.server.Server;

import com.cyrarix.basic.module.Start;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.citation.PageArchive;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.screenshots.ScreenshotService;
import com.cyrarix.tl.ai.core.screenshots.model.Screenshot;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.TLContext;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * The servlets that core declares, as the start serves them with the container's sign-in: the
 * archived copy of a page and a screenshot go to the account they were made for, and to nobody
 * else: others get the same answer as for an id that does not exist.
 */
public class TestSignedInContentServlets extends BasicTestCase {

	public static Test suite() {
		// The person manager setup wraps the service setup, so persons can be created and the
		// archive and screenshot modules are started around the suite.
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestSignedInContentServlets.class), PageArchive.Module.INSTANCE,
			ScreenshotService.Module.INSTANCE));
	}

	/**
	 * A new server is started in each setUp on port 0, so the system picks a free port; getURI
	 * gives the base that get resolves against.
	 */
	private Server _server;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Each account signs in with its name as password.
		File webapp = Files.createTempDirectory("webapp").toFile();
		// The realm file has to be written under the webapp directory before Start.serve is
		// called, and mkdirs creates whatever parent directories Start.REALM_FILE names. Each line
		// maps an account to its password, which here equals the name, as get sends it.
		File realm = new File(webapp, Start.REALM_FILE);
		realm.getParentFile().mkdirs();
		Files.writeString(realm.toPath(), "archive-reader: archive-reader\narchive-other: archive-other\n"
			+ "shot-owner: shot-owner\nshot-other: shot-other\n");
		_server = Start.serve(0, webapp);
	}

	@Override
	protected void tearDown() throws Exception {
		// The server is stopped before super.tearDown, so it does not outlive the test.
		_server.stop();
		super.tearDown();
	}

	public void testOnlyTheReaderGetsTheCopy() throws Exception {
		Person reader = TestPerson.createPerson("archive-reader");
		TestPerson.createPerson("archive-other");
		ReadingList list = new ReadingList();
		// The title and text carry markup: the checks below expect the bold markdown to be
		// rendered as a strong element and the script element to appear only as text.
		list.add(new ReadSource("web", "https://pumps.example/rho", "Rho <pump>", "https://pumps.example/rho",
			"The rho pump needs a **valve**.\n\n<script>alert(1)</script>", "", Instant.parse("2026-03-01T10:00:00Z")));
		// The flush runs in the reader's context, so the copy belongs to that account; that
		// ownership decides who gets 200 and who gets 404.
		ThreadContextManager.inContext(new TLContext(reader), () -> {
			PageArchive.flush(list);
			return null;
		});
		// The leading slash is cut off so that resolve keeps the server URI's path. The handle
		// comes from the archive URL that the reading list recorded for the page.
		String path = PageArchive.PATH.substring(1) + PageArchive.handleOf(list.find("https://pumps.example/rho").archiveUrl());

		HttpResponse<byte[]> ok = get(path, "archive-reader");
		assertEquals(200, ok.statusCode());
		assertTrue(ok.headers().firstValue("Content-Security-Policy").orElse("").startsWith("default-src 'none'"));
		String body = new String(ok.body(), StandardCharsets.UTF_8);
		assertTrue(body, body.contains("<strong>valve</strong>"));
		assertFalse("Markup of the page is shown as text: " + body, body.contains("<script>"));
		// The read time comes from the instant given to the ReadSource, shown in UTC to the
		// minute.
		assertTrue(body, body.contains("as an agent read it on 2026-03-01 10:00 UTC"));

		// Another account and an unknown handle get the same 404, so the answer does not reveal
		// whether a copy exists. Without credentials the answer is 401.
		assertEquals(404, get(path, "archive-other").statusCode());
		assertEquals(404, get(PageArchive.PATH.substring(1) + "no-such-handle", "archive-reader").statusCode());
		assertEquals(401, get(path, null).statusCode());
	}

	public void testOnlyTheOwnerGetsTheScreenshot() throws Exception {
		Person owner = TestPerson.createPerson("shot-owner");
		TestPerson.createPerson("shot-other");
		// Eight bytes of content that must come back unchanged, byte for byte.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		Screenshot screenshot =
			ScreenshotService.getInstance().createScreenshot("rho.png", png, "https://pumps.example/rho", owner);
		String path = ScreenshotService.viewUrl(screenshot).substring(1);

		HttpResponse<byte[]> ok = get(path, "shot-owner");
		assertEquals(200, ok.statusCode());
		assertEquals(ScreenshotService.CONTENT_TYPE, ok.headers().firstValue("Content-Type").orElse(""));
		assertTrue(Arrays.equals(png, ok.body()));

		assertEquals(404, get(path, "shot-other").statusCode());
		// An id that names no screenshot of the owner gets the same 404 as another account's
		// request for a real one.
		assertEquals(404, get(ScreenshotService.PATH.substring(1) + "GenericObject:0", "shot-owner").statusCode());
	}

	/** A GET of the path below the application, signed in as the given account, or not at all for {@code null}. */
	private HttpResponse<byte[]> get(String path, String account) throws Exception {
		// With a null account no Authorization header is sent. Otherwise Basic carries Base64 of
		// "name:name", which matches the realm. A new client is created per call, so nothing
		// carries over between requests.
		HttpRequest.Builder request = HttpRequest.newBuilder(_server.getURI().resolve(path));
		if (account != null) {
			request.header("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((account + ":" + account).getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}
}
