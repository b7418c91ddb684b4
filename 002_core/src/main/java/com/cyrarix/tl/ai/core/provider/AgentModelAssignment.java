package com.cyrarix.tl.ai.core.provider;

/**
 * The model an agent runs on.
 *
 * @param provider
 *        The provider to reach the model through, or {@code null} for the only one exposing it.
 * @param maxTokens
 *        The limit of the agent's answers in tokens, or {@code null} for the model's default.
 */
public record AgentModelAssignment(String model, String provider, Integer maxTokens) {
	// Record.
}
