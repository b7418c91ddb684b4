package com.cyrarix.tl.ai.core.agent.subagent;

/**
 * Where a subagent job stands.
 */
public enum SubagentJobStatus {

	/** Waiting for a free worker. */
	QUEUED,

	/** Working. */
	RUNNING,

	/** Finished with an answer. */
	DONE,

	/** Ended by a failure. */
	FAILED,

	/** Stopped before it finished. */
	CANCELLED;

	/**
	 * Whether the job has ended.
	 */
	public boolean ended() {
		return this == DONE || this == FAILED || this == CANCELLED;
	}

}
