package com.cyrarix.tl.ai.tool.api;

/**
 * What identifies an agent run.
 *
 * @param runId
 *        The run's identifier, {@code null} when the run is not known.
 * @param agentName
 *        The name of the agent that runs.
 * @param conversationId
 *        The conversation the run belongs to.
 * @param parent
 *        The run that delegated to this one, or {@code null} for a top-level run.
 */
public record RunInfo(String runId, String agentName, String conversationId, RunInfo parent) {

	/** The information of a run that is not known. */
	public static final RunInfo UNKNOWN = new RunInfo(null, null, null, null);

	/**
	 * Whether this describes a known run.
	 */
	public boolean isKnown() {
		return runId != null;
	}

	/**
	 * How many delegations lie between the top-level run and this one; 0 for a top-level run.
	 */
	public int delegationDepth() {
		return parent == null ? 0 : parent.delegationDepth() + 1;
	}
}
