package com.cyrarix.tl.ai.tool.api;

/**
 * What a call of a {@link Tool} does to the application.
 */
public enum ToolMode {

	/** Only reads data, no side effects. */
	READ,

	/** Modifies the application's data. */
	DATA_WRITE,

	/** Changes the system's configuration. */
	STRUCTURAL,

	/** Reads or keeps state of the current user only. */
	USER_SCOPED,

	/** Calls a system outside this application. */
	EXTERNAL;

	/**
	 * Whether a call in this mode changes the application's data or configuration, and so needs a
	 * transaction.
	 */
	public boolean writesApplicationState() {
		return this == DATA_WRITE || this == STRUCTURAL;
	}
}
