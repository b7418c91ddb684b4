package com.cyrarix.tl.ai.core.observe;

import com.cyrarix.tl.ai.core.security.RunEntryPoint;

/**
 * A run together with the identity of its caller.
 *
 * @param runId
 *        the run's identifier.
 * @param agent
 *        the agent that served the run.
 * @param account
 *        the name of the authenticated account, <code>null</code> for a run without caller.
 * @param entryPoint
 *        the {@link RunEntryPoint} the caller entered through, <code>null</code> for a run
 *        without caller.
 * @param conversationId
 *        the conversation the run belongs to.
 * @param parentRunId
 *        the run this run was delegated from. <code>null</code> for a top-level run.
 * @param model
 *        the model the agent runs on.
 */
public record ObservedRun(String runId, String agent, String account, RunEntryPoint entryPoint, String conversationId,
		String parentRunId, String model) {
	// Pure data.
}
