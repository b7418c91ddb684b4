/*
 * Stand-in for the host framework's builder of change-set reader configurations.
 */
package com.cyrarix.knowledge.service;

/**
 * Creates {@link ReaderConfig}s.
 */
public final class ReaderConfigBuilder {

	private ReaderConfigBuilder() {
	}

	/** Reads the change sets of the commits from start to stop, both included. */
	public static ReaderConfig createConfig(Revision start, Revision stop) {
		return new ReaderConfig(start, stop);
	}
}
