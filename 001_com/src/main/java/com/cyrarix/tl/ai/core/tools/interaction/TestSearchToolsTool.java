/*
 * Unit tests for SearchToolsTool, run against a fixed catalog of four tool schemas and two skills
 * that group three of them. setUp builds a fresh catalog and tool before each test. Each test
 * passes a query to searchTools and checks the returned text for substrings: skill names, the
 * loadSkill hint, or the "No tools found" marker. The web-search schema is listed in no skill, so
 * it is the case for tools that stay hidden.
 */
package com.cyrarix.tl.ai.core.tools.interaction;

import com.cyrarix.tl.ai.core.agent.skills.Skill;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

public class TestSearchToolsTool extends TestCase {

	/**
	 * Rebuilt by setUp before every test method, so no test sees state left by another.
	 */
	private SearchToolsTool _tool;

	@Override
	protected void setUp() {
		// Each map key repeats the schema's own name, which is the string the skills' tool lists
		// refer to.
		Map<String, ToolSchema> allTools = new LinkedHashMap<>();
		allTools.put("model-browser.listModules", new ToolSchema("model-browser.listModules",
				"List all modules in the data model", "{\"type\":\"object\",\"properties\":{}}"));
		allTools.put("model-browser.getType", new ToolSchema("model-browser.getType",
				"Get details of a specific type", "{\"type\":\"object\",\"properties\":{}}"));
		allTools.put("script-exec.executeTLScript", new ToolSchema("script-exec.executeTLScript",
				"Execute a TL-Script expression", "{\"type\":\"object\",\"properties\":{}}"));
		// No skill below lists this tool, which testUngroupedToolsHidden depends on.
		allTools.put("web-search.webSearch", new ToolSchema("web-search.webSearch",
				"Search the web", "{\"type\":\"object\",\"properties\":{}}"));

		Map<String, Skill> skills = new LinkedHashMap<>();
		// Skills reach tools only through these name lists; together they cover three of the four
		// schemas.
		skills.put("TL_modelExploration", new Skill("TL_modelExploration",
				"Explore the TopLogic data model", "skill content",
				List.of("model-browser.listModules", "model-browser.getType")));
		skills.put("TL_scriptExecution", new Skill("TL_scriptExecution",
				"Execute TL-Script expressions", "skill content",
				List.of("script-exec.executeTLScript")));

		_tool = new SearchToolsTool(allTools, skills);
	}

	/**
	 * Search by keyword finds the skill containing matching tools.
	 */
	public void testSearchByKeyword() {
		String result = _tool.searchTools("model");
		assertTrue("Should mention TL_modelExploration",
				result.contains("TL_modelExploration"));
	}

	/**
	 * Result includes the loadSkill hint with the skill name.
	 */
	public void testResultIncludesLoadSkillHint() {
		String result = _tool.searchTools("model");
		assertTrue("Should include loadSkill hint",
				result.contains("loadSkill(\"TL_modelExploration\")"));
	}

	/**
	 * Searching for "script" finds the script execution skill.
	 */
	public void testSearchFindsScriptSkill() {
		String result = _tool.searchTools("script");
		assertTrue("Should mention TL_scriptExecution",
				result.contains("TL_scriptExecution"));
	}

	/**
	 * A tool not assigned to any skill must not appear in search results.
	 */
	public void testUngroupedToolsHidden() {
		// The query uses the web-search tool's own wording, so its only candidate is the ungrouped
		// tool, and the test expects the no-match message instead.
		String result = _tool.searchTools("web search");
		assertFalse("Must not show tool assigned to no skill",
				result.contains("web-search.webSearch"));
		assertTrue("Should indicate no matches", result.contains("No tools found"));
	}

	/**
	 * A query with no matches returns an appropriate message.
	 */
	public void testNoMatches() {
		String result = _tool.searchTools("zzzznonexistent");
		assertTrue("Should indicate no matches",
				result.contains("No tools found"));
	}

	/**
	 * Search is case-insensitive.
	 */
	public void testCaseInsensitive() {
		// Upper-case query against lower-case tool names and descriptions.
		String result = _tool.searchTools("MODEL");
		assertTrue("Case insensitive match",
				result.contains("TL_modelExploration"));
	}

}
