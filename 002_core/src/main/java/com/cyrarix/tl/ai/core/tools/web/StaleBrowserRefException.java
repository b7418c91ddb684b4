/*
 * An unchecked exception whose fixed message names the stale ref and points the model to
 * browserSnapshot; it has no cause and no further state.
 */
package com.cyrarix.tl.ai.core.tools.web;

/**
 * A ref that is no longer valid, because it is from an earlier snapshot of a page that has changed
 * since.
 *
 * <p>
 * The message tells the model how to get fresh refs.
 * </p>
 */
public class StaleBrowserRefException extends RuntimeException {

	/** Creates the exception for the given stale {@code ref}. */
	public StaleBrowserRefException(String ref) {
		super("This ref (\"" + ref + "\") is from an earlier snapshot and is no longer valid;"
			+ " the page has changed since it was captured."
			+ " Call browserSnapshot to get fresh refs, then act on those.");
	}

}
