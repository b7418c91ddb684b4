package com.cyrarix.tl.ai.core.agent;

/**
 * A piece of application knowledge that goes into the system prompt of agents.
 */
public interface SystemPromptContributor {

	/**
	 * The text for the given agent, {@code null} when the agent does not get this contribution.
	 */
	String contribute(String agentName);

}
