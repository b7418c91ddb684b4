package com.cyrarix.tl.ai.core.tools.interaction;

import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.skills.Skill;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

/**
 * Loads a skill into the run: its instructions, and from the next turn on its tools.
 */
public class LoadSkillTool {

	/**
	 * Loads one of the skills the agent may load.
	 */
	@ToolMethod(mode = ToolMode.READ, group = "interaction",
		description = "Load a skill: you get its instructions, and its tools from now on. Load a skill before"
			+ " the kind of task it is meant for.")
	public String loadSkill(
			@P("The name of the skill.")
			String skillId) {
		ToolCatalog catalog = ToolCatalog.current();
		if (catalog == null) {
			return "Error: skills are loaded only within an agent run.";
		}
		if (!catalog.loadSkill(skillId)) {
			return "Error: there is no skill '" + skillId + "' for you; you may load " + catalog.offeredSkills() + ".";
		}
		Skill skill = AgentDefinitionQuery.getInstance().findSkillByName(skillId);
		return "Skill " + skillId + " loaded" + (skill.tools().isEmpty() ? "" : ", with the tools " + skill.tools())
			+ ".\n\n" + (skill.content() == null ? "" : skill.content());
	}

}
