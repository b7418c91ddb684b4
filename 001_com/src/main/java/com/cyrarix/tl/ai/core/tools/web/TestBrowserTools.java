package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.stub.web.WebSearchServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import junit.framework.TestCase;

/**
 * The browser job on Debian's Chromium: a page of the web-search stand-in opened, rendered with its
 * element refs, a link clicked by its ref, and the old ref refused. The egress of the session pins
 * the page's name to the stand-in's loopback port.
 */
public class TestBrowserTools extends TestCase {

	public void testNavigateClickAndStaleRef() throws Exception {
		HttpServer server = WebSearchServer.start(0, null);
		ModuleUtil.INSTANCE.startUp(BrowserToolsService.Module.INSTANCE);
		try {
			BrowserToolsService service = BrowserToolsService.getInstance();
			service._resolver = (host, port) -> FilteringProxy.Target.to(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			String base = "http://pages.test:" + server.getAddress().getPort() + "/pages/";
			String page = BrowserTool.execute(service, () -> service.navigate("test", base + "hinton.html"), false, true);
			assertTrue(page, page.contains("## Accessibility snapshot"));
			assertTrue(page, page.contains("- [s1e1] link \"the Turing Award\""));
			assertTrue(page, page.contains("Nobel Prize in Physics"));
			String clicked = BrowserTool.execute(service, () -> service.click("test", "s1e1"), true);
			assertTrue(clicked, clicked.contains("URL: " + base + "turing.html"));
			String stale = BrowserTool.execute(service, () -> service.click("test", "s1e1"), true);
			assertTrue(stale, stale.startsWith("Error: This ref (\"s1e1\") is from an earlier snapshot"));
		} finally {
			ModuleUtil.INSTANCE.shutDown(BrowserToolsService.Module.INSTANCE);
			server.stop(0);
		}
	}

}
