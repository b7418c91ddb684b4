package com.cyrarix.tl.ai.core.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.model.Skill;

/**
 * A reusable instruction for an AI agent
 */
public class SkillImpl extends AttributedWrapper implements Skill {

	/**
	 * Creates a {@link SkillImpl} for the given {@link KnowledgeObject}.
	 */
	public SkillImpl(KnowledgeObject ko) {
		// Instances are created through the knowledge base for type AISkill rather than
		// constructed directly.
		super(ko);
	}

}
