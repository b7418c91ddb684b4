/*
 * Lets an agent find tools by keyword. The query is split into lowercase words, and a tool matches
 * when any word occurs inside its name or description. Matches are grouped under each skill that
 * lists the tool. A skill with no matching tool still reports all its registered tools if its id
 * or description matches. Tools that no skill lists are checked only to log a warning and are
 * never returned.
 */
package com.cyrarix.tl.ai.core.tools.interaction;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.agent.skills.Skill;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SearchToolsTool {

	private final Map<String, ToolSchema> _allTools;

	private final Map<String, Skill> _skills;

	public SearchToolsTool(Map<String, ToolSchema> allTools, Map<String, Skill> skills) {
		_allTools = allTools;
		_skills = skills;
	}

	@ToolMethod(description = "Search for available tools by keyword. Returns matching tools grouped by skill. Use ONLY when you don't know which skill to load. This searches tool names and descriptions, NOT domain-specific functions like TLScript functions. For those, load the relevant skill and use its discovery tools. Do not call repeatedly with similar queries.", mode = ToolMode.READ, concurrencySafe = true, group = "introspection")
	public String searchTools(
			@P("Description of what you need, e.g. 'modify data model' or 'execute scripts'") String query) {
		// Trimming first keeps leading spaces from producing an empty word. A blank query still
		// yields one empty word, and since every string contains "", every tool then matches.
		String[] queryWords = query.toLowerCase(Locale.ROOT).trim().split("\\s+");

		// 1. Find skills whose tools match the query
		Map<String, List<String>> skillMatches = new LinkedHashMap<>();
		// A tool listed by two skills is reported under both skills.
		Set<String> matchedToolNames = new LinkedHashSet<>();
		for (Map.Entry<String, Skill> skillEntry : _skills.entrySet()) {
			String skillId = skillEntry.getKey();
			Skill skill = skillEntry.getValue();
			List<String> matched = new ArrayList<>();
			for (String toolName : skill.tools()) {
				ToolSchema schema = _allTools.get(toolName);
				// Names a skill lists but that have no registered schema are skipped.
				if (schema != null && matchesQuery(toolName, schema.description(), queryWords)) {
					matched.add(toolName);
					matchedToolNames.add(toolName);
				}
			}
			// Also match on skill-level keywords
			if (matched.isEmpty() && matchesQuery(skillId, skill.description(), queryWords)) {
				for (String toolName : skill.tools()) {
					if (_allTools.containsKey(toolName)) {
						matched.add(toolName);
						matchedToolNames.add(toolName);
					}
				}
			}
			if (!matched.isEmpty()) {
				skillMatches.put(skillId, matched);
			}
		}

		// 2. Find matching ungrouped tools (assigned to no skill)
		Set<String> allSkillTools = new LinkedHashSet<>();
		// Every tool any skill lists counts as grouped, whether or not it matched.
		for (Skill skill : _skills.values()) {
			allSkillTools.addAll(skill.tools());
		}
		List<String> ungroupedMatches = new ArrayList<>();
		for (Map.Entry<String, ToolSchema> entry : _allTools.entrySet()) {
			String toolName = entry.getKey();
			if (!allSkillTools.contains(toolName) && !matchedToolNames.contains(toolName)) {
				ToolSchema schema = entry.getValue();
				if (matchesQuery(toolName, schema.description(), queryWords)) {
					ungroupedMatches.add(toolName);
				}
			}
		}
		// Ungrouped matches go only to the log, never into the reply.
		if (!ungroupedMatches.isEmpty()) {
			Logger.warn("searchTools query '" + query + "' matched " + ungroupedMatches.size()
				+ " tool(s) assigned to no skill: " + ungroupedMatches
				+ ". Assign them to a skill or they are unreachable for agents.", SearchToolsTool.class);
		}

		if (skillMatches.isEmpty()) {
				return "No tools found matching '" + query + "'. Note: searchTools searches tool names and descriptions, not domain-specific functions or APIs. " +
				   "If you're looking for a specific function (e.g. a TLScript function), load the relevant skill first and use its discovery tools instead. " +
				   "Do NOT call searchTools again with the same or similar query.";
		}

		return formatResults(skillMatches);
	}

	/**
	 * The test is an OR over plain substrings, so "modify data model" matches a tool mentioning
	 * only "metadata".
	 */
	private boolean matchesQuery(String name, String description, String[] queryWords) {
		String searchable = (name + " " + description).toLowerCase(Locale.ROOT);
		for (String word : queryWords) {
			if (searchable.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private String formatResults(Map<String, List<String>> skillMatches) {
		StringBuilder sb = new StringBuilder();
		sb.append("Found ").append(skillMatches.size()).append(" relevant skill(s):\n\n");
		for (Map.Entry<String, List<String>> entry : skillMatches.entrySet()) {
			String skillId = entry.getKey();
			// Keys of skillMatches come from _skills, so this lookup finds the skill.
			Skill skill = _skills.get(skillId);
			List<String> tools = entry.getValue();

			// The heading repeats the exact loadSkill call the agent needs to make.
			sb.append("## ").append(skillId).append(" (loadSkill(\"").append(skillId).append("\"))\n");
			sb.append(skill.description()).append("\n");
			sb.append("Matching tools: ");
			// With 5 matches, the first 3 are shown, followed by "(+ 2 more)".
			if (tools.size() <= 3) {
				sb.append(String.join(", ", tools));
			} else {
				sb.append(String.join(", ", tools.subList(0, 3)));
				sb.append(" (+ ").append(tools.size() - 3).append(" more)");
			}
			sb.append("\n\n");
		}
		// Trimming drops the blank lines left after the last skill block.
		return sb.toString().trim();
	}

}
