package com.cyrarix.tl.ai.core.agent.skills;

import java.util.List;

/**
 * A skill an agent can load: instructions for a kind of task, with the tools it needs.
 *
 * @param id
 *        The name of the skill.
 * @param description
 *        When to load it.
 * @param content
 *        The instructions.
 * @param tools
 *        The tools the skill needs.
 */
public record Skill(String id, String description, String content, List<String> tools) {
}
