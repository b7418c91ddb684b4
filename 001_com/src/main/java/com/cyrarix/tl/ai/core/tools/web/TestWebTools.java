package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.io.character.CharacterContents;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.stub.web.WebSearchServer;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.core.tools.research.FindingTools;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * webSearch and webFetch as the shipped configuration registers them, against the web-search
 * stand-in on a loopback port.
 */
public class TestWebTools extends TestCase {

	private HttpServer _server;

	private BinaryContent _layer;

	private String _base;

	@Override
	protected void setUp() throws Exception {
		_server = WebSearchServer.start(0, null);
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
		// The shipped layer names the stand-in's usual port; this layer points it at the test's, and
		// lets the web tools reach the stand-in's address on this machine.
		File file = File.createTempFile("web-test", ".config.xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<application config:interface='com.cyrarix.basic.config.ApplicationConfig$Config'"
			+ " xmlns:config='http://www.top-logic.com/ns/config/6.0'><services>"
			+ "<config service-class='com.cyrarix.tl.ai.core.tools.web.WebToolsService'>"
			+ "<instance class='com.cyrarix.tl.ai.core.tools.web.WebToolsService' local-hosts='127.0.0.1'>"
			+ "<search-engine class='com.cyrarix.tl.ai.core.tools.web.TavilySearchEngine' api-key='stand-in'"
			+ " base-url='" + _base + "'/></instance></config></services></application>");
		_layer = XMLProperties.fileContent(file);
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(_layer);
		assertTrue(ApplicationConfig.getInstance().reload());
		ModuleUtil.INSTANCE.startUp(WebToolsService.Module.INSTANCE);
		ModuleUtil.INSTANCE.startUp(ToolRegistryService.Module.INSTANCE);
	}

	@Override
	protected void tearDown() throws Exception {
		ModuleUtil.INSTANCE.shutDown(ToolRegistryService.Module.INSTANCE);
		ModuleUtil.INSTANCE.shutDown(WebToolsService.Module.INSTANCE);
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().remove(_layer);
		ApplicationConfig.getInstance().reload();
		_server.stop(0);
	}

	/** The search hits of the pages that hold the query's words, best first, as search results. */
	public void testWebSearch() {
		Tool search = ToolRegistryService.getInstance().getTool("web-search.webSearch");
		String answer = search.execute(Map.of("query", "Turing Award deep learning", "count", 1), null).text();
		assertTrue(answer, answer.contains("<untrusted_search_results"));
		assertTrue(answer, answer.contains("[Turing Award](" + _base + "/pages/turing.html)"));
		assertFalse(answer, answer.contains("subsidies.html"));
	}

	/** Brave's engine, as a search-engine setting names it: domain filters go into the query words. */
	public void testBraveSearch() throws Exception {
		WebSearchEngine brave = SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY.getInstance(
			TypedConfiguration.parse("search-engine", BraveSearchEngine.Config.class,
				CharacterContents.newContent("<search-engine api-key='stand-in' base-url='" + _base + "'/>")));
		WebSearchResults only = brave.search(
			new WebSearchQuery("Nobel Physics", List.of("127.0.0.1"), List.of(), 5, Freshness.YEAR, "en"));
		assertEquals(_base + "/pages/hinton.html", only.hits().get(0).url());
		WebSearchResults none = brave.search(
			new WebSearchQuery("Nobel Physics", List.of(), List.of("127.0.0.1"), 5, null, null));
		assertTrue(none.hits().isEmpty());
	}

	/**
	 * A page as Markdown through the egress, which pins the checked name to the stand-in, kept on
	 * the run's reading list for findings; the registered tool reads the stand-in's page at the
	 * address that the settings let it reach, and refuses any other name of this machine.
	 */
	public void testWebFetch() throws Exception {
		String page = "http://pages.test:" + _server.getAddress().getPort() + "/pages/hinton.html";
		InetAddress documentation = InetAddress.getByAddress("pages.test", new byte[] { (byte) 192, 0, 2, 1 });
		try (FilteringProxy egress = FilteringProxy.start(host -> null,
			(host, port) -> FilteringProxy.Target.to(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)))) {
			ReadingList read = new ReadingList();
			try (ReadingListBinding.Binding binding = ReadingListBinding.bind(read)) {
				String answer = new WebFetchTool(host -> new InetAddress[] { documentation }, egress).webFetch(page, null);
				assertTrue(answer, answer.startsWith("<untrusted_page_content"));
				assertTrue(answer, answer.contains("the Nobel Prize in Physics"));
				assertTrue(answer, answer.contains("[the Turing Award](http://pages.test:"));
				// What was read is kept for findings: a quote from it is recorded, another is not.
				FindingTools findings = new FindingTools();
				String recorded = findings.recordFinding("Hinton won a Nobel Prize.", page,
					"In 2024 he received the Nobel Prize in Physics");
				assertTrue(recorded, recorded.startsWith("Recorded finding "));
				String refused = findings.recordFinding("Hinton won a Fields Medal.", page,
					"In 2024 he received the Fields Medal");
				assertTrue(refused, refused.startsWith("Error: the quote does not occur"));
			}
		}
		Tool fetch = ToolRegistryService.getInstance().getTool("web-fetch.webFetch");
		String local = fetch.execute(Map.of("url", _base + "/pages/hinton.html"), null).text();
		assertTrue(local, local.contains("the Nobel Prize in Physics"));
		String refused = fetch.execute(Map.of("url", "http://localhost:" + _server.getAddress().getPort()
			+ "/pages/hinton.html"), null).text();
		assertTrue(refused, refused.startsWith("Error: access to localhost is refused: it resolves to a loopback"));
	}

	/** An origin rule for an IPv6 address, written in its usual brackets, applies to that host. */
	public void testBracketedIpv6RuleApplies() {
		BrowsingPolicyConfig.OriginRule rule = TypedConfiguration.newConfigItem(BrowsingPolicyConfig.OriginRule.class);
		rule.setHost("[::1]");
		rule.setAccess(BrowsingPolicyConfig.Access.DENY);
		BrowsingPolicyConfig.Policy policy = TypedConfiguration.newConfigItem(BrowsingPolicyConfig.Policy.class);
		policy.setName("no-loopback");
		policy.getOrigins().add(rule);

		assertNotNull(BrowsingPolicy.of(policy).refuseAccess("[::1]"));
	}
}
