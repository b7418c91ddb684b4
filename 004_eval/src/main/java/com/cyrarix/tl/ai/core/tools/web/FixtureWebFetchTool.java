package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.tl.ai.eval.FixtureWeb;

import java.io.IOException;

/**
 * webFetch of the offline tests (the web-fetch tool of the eval's test layer): it reads the pages of
 * the {@link FixtureWeb} instead of the web, and answers and records what was read as
 * {@link WebFetchTool} does. No request leaves the machine.
 */
public class FixtureWebFetchTool extends WebFetchTool {

	@Override
	FetchedDocument fetch(String requestedUrl, BrowsingPolicy browsing, int timeoutSeconds, int maxBytes)
			throws IOException {
		FixtureWeb.Page page = FixtureWeb.pageAt(requestedUrl);
		if (page == null) {
			throw new IOException("the fixture web has no page at " + requestedUrl);
		}
		return new FetchedDocument(page.url(), page.title(), page.markdown());
	}

}
