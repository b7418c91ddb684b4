package com.cyrarix.tl.ai.index.query;

import java.util.List;

/**
 * The hits of one search page with the freshness facts of the index.
 */
public record Hits(List<Hit> hits, boolean moreAvailable, SearchMode mode, long indexedRevision,
		long pendingRevisions, String notice) {
}
