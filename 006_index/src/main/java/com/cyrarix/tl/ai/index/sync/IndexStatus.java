package com.cyrarix.tl.ai.index.sync;

/**
 * How fresh the serving index is.
 * 
 * @param indexedRevision
 *        The last revision of the knowledge base the serving index holds; 0 while nothing serves.
 * @param pendingRevisions
 *        The number of committed revisions the serving index does not hold yet.
 * @param meaning
 *        Whether the serving index can be searched by meaning.
 * @param building
 *        Whether a new generation of the index is being built.
 */
public record IndexStatus(long indexedRevision, long pendingRevisions, boolean meaning, boolean building) {
}
