package com.cyrarix.tl.ai.core.security;

/**
 * The way a caller started an agent run.
 */
public enum RunEntryPoint {

	/** A conversation of a person in the chat. */
	CHAT,

	/** A TL-Script function. */
	SCRIPT;

}
