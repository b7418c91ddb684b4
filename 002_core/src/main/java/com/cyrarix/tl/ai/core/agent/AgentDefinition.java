package com.cyrarix.tl.ai.core.agent;

import java.util.List;

/**
 * What an agent is: its prompt, its tools, the skills it may load and the agents it may delegate
 * to.
 *
 * @param name
 *        The name of the agent.
 * @param description
 *        What the agent does, for the agents that may delegate to it.
 * @param systemPrompt
 *        The system prompt.
 * @param tools
 *        The names of its tools.
 * @param skills
 *        The names of the skills it may load.
 * @param delegations
 *        The names of the agents it may delegate to.
 * @param mcpServers
 *        The MCP servers whose tools it may use.
 */
public record AgentDefinition(String name, String description, String systemPrompt, List<String> tools,
		List<String> skills, List<String> delegations, List<String> mcpServers) {
}
