/*
 * Stand-in for the host framework's stored object.
 */
package com.cyrarix.knowledge.objects;

/**
 * A stored object (as opposed to a link).
 */
public interface KnowledgeObject extends KnowledgeItem {
	// All members are in KnowledgeItem.
}
