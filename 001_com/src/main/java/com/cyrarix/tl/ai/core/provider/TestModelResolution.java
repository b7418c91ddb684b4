package com.cyrarix.tl.ai.core.provider;

import java.util.Map;

import junit.framework.TestCase;

/**
 * Tests for per-agent model resolution logic.
 */
public class TestModelResolution extends TestCase {

	/**
	 * Per-agent model overrides the default.
	 */
	public void testPerAgentOverridesDefault() {
		Map<String, String> agentModels = Map.of("TL_Orchestrator", "claude-opus-4-20250514");
		String defaultModel = "claude-sonnet-4-20250514";

		String resolved = resolveModel("TL_Orchestrator", agentModels, defaultModel);
		assertEquals("claude-opus-4-20250514", resolved);
	}

	/**
	 * When no per-agent model, default is used.
	 */
	public void testFallsBackToDefault() {
		Map<String, String> agentModels = Map.of("TL_Orchestrator", "claude-opus-4-20250514");
		String defaultModel = "claude-sonnet-4-20250514";

		// This agent has no entry in the map, so the lookup returns null and the default applies.
		String resolved = resolveModel("TL_ModelExplorer", agentModels, defaultModel);
		assertEquals("claude-sonnet-4-20250514", resolved);
	}

	/**
	 * Missing model for an agent raises an error.
	 */
	public void testNoModelThrows() {
		Map<String, String> agentModels = Map.of();
		String defaultModel = null;

		try {
			resolveModel("TL_Orchestrator", agentModels, defaultModel);
			fail("Expected IllegalStateException");
		} catch (IllegalStateException e) {
			// The message must name the agent so a failure points at which agent lacks a model.
			assertTrue(e.getMessage().contains("TL_Orchestrator"));
		}
	}

	/**
	 * Empty default + no per-agent model raises an error.
	 */
	public void testEmptyDefaultWithNoOverrideThrows() {
		Map<String, String> agentModels = Map.of();
		// An empty default must fail just as a null one does.
		String defaultModel = "";

		try {
			resolveModel("TL_Orchestrator", agentModels, defaultModel);
			fail("Expected IllegalStateException");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("TL_Orchestrator"));
		}
	}

	/**
	 * Resolves the model for the given agent: the non-blank per-agent model if present, otherwise
	 * the non-blank default model.
	 */
	static String resolveModel(String agentName, Map<String, String> agentModels, String defaultModel) {
		String perAgent = agentModels.get(agentName);
		// A blank override counts as absent, so a whitespace-only entry falls through to the
		// default instead of being returned.
		if (perAgent != null && !perAgent.isBlank()) {
			return perAgent;
		}
		// Null and blank defaults are treated alike, so an empty string from configuration fails
		// here rather than yielding an unusable model name.
		if (defaultModel != null && !defaultModel.isBlank()) {
			return defaultModel;
		}
		throw new IllegalStateException(
				"No model assigned to agent '" + agentName
						+ "' and no default model configured.");
	}
}
