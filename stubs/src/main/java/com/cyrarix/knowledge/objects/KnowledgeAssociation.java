/*
 * Stand-in for the host framework's stored link between objects.
 */
package com.cyrarix.knowledge.objects;

/**
 * A stored link; in the stand-in an item like any other.
 */
public interface KnowledgeAssociation extends KnowledgeItem {
	// All members are in KnowledgeItem.
}
