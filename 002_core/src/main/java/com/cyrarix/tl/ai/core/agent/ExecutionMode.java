package com.cyrarix.tl.ai.core.agent;

/**
 * Whether a run works on a development system, where structural tools may change the application,
 * or on a production system.
 */
public enum ExecutionMode {

	/** A development system. */
	DEVELOPMENT,

	/** A production system. */
	PRODUCTION;

}
