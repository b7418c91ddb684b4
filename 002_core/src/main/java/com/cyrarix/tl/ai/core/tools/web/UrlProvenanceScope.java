package com.cyrarix.tl.ai.core.tools.web;

/**
 * The runs that {@link UrlProvenance} restricts.
 */
public enum UrlProvenanceScope {

	/** No run is restricted. */
	OFF,

	/**
	 * Only subagents, runs with a delegation depth greater than zero, are restricted.
	 */
	SUBAGENTS,

	/** Every run is restricted. */
	ALL

}
