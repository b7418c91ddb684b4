/*
 * Stand-in for the host framework's range of revisions to read change sets from.
 */
package com.cyrarix.knowledge.service;

/**
 * The revisions from start to stop, both included.
 */
public record ReaderConfig(Revision start, Revision stop) {
	// Plain record.
}
