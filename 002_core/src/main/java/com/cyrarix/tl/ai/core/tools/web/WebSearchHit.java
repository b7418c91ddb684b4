package com.cyrarix.tl.ai.core.tools.web;

/**
 * A single web search result.
 *
 * @param title
 *        The page title.
 * @param url
 *        The URL of the page.
 * @param snippet
 *        A short excerpt about the page, possibly empty.
 * @param content
 *        Text the engine says this page contains, possibly empty.
 */
public record WebSearchHit(String title, String url, String snippet, String content) {/* data holder */}
