package com.cyrarix.tl.ai.core.tools.web;

import java.util.List;

/**
 * The outcome of one search: what the engine found, possibly with a ready-made textual answer.
 *
 * @param answer
 *        A summary the engine composed itself, or <code>null</code>.
 * @param hits
 *        The results.
 */
public record WebSearchResults(String answer, List<WebSearchHit> hits) {/* data holder */}
