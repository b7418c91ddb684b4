package com.cyrarix.tl.ai.core.model.impl;

import com.cyrarix.model.TLNamed;

import java.util.Set;

/**
 * A reusable instruction for an AI agent
 *
 */
public interface SkillBase extends TLNamed {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.model.Skill}.
	 */
	String SKILL_TYPE = "Skill";

	/**
	 * Property name of {@link #getContent()}.
	 */
	String CONTENT_ATTR = "content";

	/**
	 * Property name of {@link #getDescription()}.
	 */
	String DESCRIPTION_ATTR = "description";

	/**
	 * Property name of {@link #getName()}.
	 */
	String NAME_ATTR = "name";

	/**
	 * Property name of {@link #getTools()}.
	 */
	String TOOLS_ATTR = "tools";

	/**
	 * The instruction text of this skill.
	 */
	default String getContent() {
		// The getters cast the raw attribute value. A wrong model type fails here at runtime, not
		// at compile time.
		return (String) tValueByName(CONTENT_ATTR);
	}

	/**
	 * Setter for {@link #getContent()}.
	 */
	default void setContent(String newValue) {
		tUpdateByName(CONTENT_ATTR, newValue);
	}

	/**
	 * A one-line summary of this skill.
	 */
	default String getDescription() {
		return (String) tValueByName(DESCRIPTION_ATTR);
	}

	/**
	 * Setter for {@link #getDescription()}.
	 */
	default void setDescription(String newValue) {
		tUpdateByName(DESCRIPTION_ATTR, newValue);
	}

	/**
	 * The tool names this skill may use.
	 */
	default Set<String> getTools() {
		// Unlike Agent, Skill has no add or remove helpers for tools, so the whole set is replaced
		// through setTools.
		return (Set<String>) tValueByName(TOOLS_ATTR);
	}

	/**
	 * Setter for {@link #getTools()}.
	 */
	default void setTools(Set<String> newValue) {
		tUpdateByName(TOOLS_ATTR, newValue);
	}

}
