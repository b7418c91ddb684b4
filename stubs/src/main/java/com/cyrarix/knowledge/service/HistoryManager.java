/*
 * Stand-in for the host framework's history of the knowledge base.
 */
package com.cyrarix.knowledge.service;

import com.cyrarix.knowledge.objects.KnowledgeItem;

/**
 * Commit numbers of the knowledge base.
 */
public interface HistoryManager {

	/** The number of the newest commit. */
	long getLastRevision();

	/** The number of the last commit that touched the item. */
	long getLastUpdate(KnowledgeItem item);
}
