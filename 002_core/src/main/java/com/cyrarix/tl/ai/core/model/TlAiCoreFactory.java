package com.cyrarix.tl.ai.core.model;

import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.element.model.DynamicModelService;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLProperty;
import com.cyrarix.util.model.ModelService;

/**
 * Factory class for the generated classes of the module <code>tl.ai.core</code>.
 * 
 * @see com.cyrarix.element.model.DynamicModelService#getFactoryFor(String) access to the
 *      singleton instance
 */
public class TlAiCoreFactory extends AbstractElementFactory {

	/** Name of the structure for which this class is the generated factory. */
	public static final String TL_AI_CORE_STRUCTURE = "tl.ai.core";

	/** Name of the type in TL-Script. */
	@Deprecated
	public static final String AGENT_NODE = "Agent";

	/** Name of the type in KnowledgeBase. */
	public static final String KO_NAME_AGENT = "AIAgent";

	/** Name of the type in TL-Script. */
	@Deprecated
	public static final String SKILL_NODE = "Skill";

	/** Name of the type in KnowledgeBase. */
	public static final String KO_NAME_SKILL = "AISkill";

	/**
	 * Access to the {@link TLClass} for class <em>Agent</em>.
	 */
	public static TLClass getAgentType() {
		// The type is resolved from the application model on every call and never cached, so a
		// model reloaded by the dynamic model service is picked up here. The module name is the
		// same string as TL_AI_CORE_STRUCTURE.
		return (TLClass) ModelService.getApplicationModel().getModule("tl.ai.core").getType("Agent");
	}

	/** @see Agent#getDelegations() */
	public static TLProperty getDelegationsAgentAttr() {
		// The part name must match AgentBase.DELEGATIONS_ATTR. The cast fails with a
		// ClassCastException if the part is not a TLProperty.
		return (TLProperty) getAgentType().getPart("delegations");
	}

	/** @see Agent#getDescription() */
	public static TLProperty getDescriptionAgentAttr() {
		return (TLProperty) getAgentType().getPart("description");
	}

	/** @see Agent#getMcpServers() */
	public static TLProperty getMcpServersAgentAttr() {
		return (TLProperty) getAgentType().getPart("mcpServers");
	}

	/** @see Agent#getName() */
	public static TLProperty getNameAgentAttr() {
		return (TLProperty) getAgentType().getPart("name");
	}

	/** @see Agent#getSkills() */
	public static TLProperty getSkillsAgentAttr() {
		return (TLProperty) getAgentType().getPart("skills");
	}

	/** @see Agent#getSystemPrompt() */
	public static TLProperty getSystemPromptAgentAttr() {
		return (TLProperty) getAgentType().getPart("systemPrompt");
	}

	/** @see Agent#getTools() */
	public static TLProperty getToolsAgentAttr() {
		return (TLProperty) getAgentType().getPart("tools");
	}

	/**
	 * Access to the {@link TLClass} for class <em>Skill</em>.
	 */
	public static TLClass getSkillType() {
		return (TLClass) ModelService.getApplicationModel().getModule("tl.ai.core").getType("Skill");
	}

	/** @see Skill#getContent() */
	public static TLProperty getContentSkillAttr() {
		return (TLProperty) getSkillType().getPart("content");
	}

	/** @see Skill#getDescription() */
	public static TLProperty getDescriptionSkillAttr() {
		return (TLProperty) getSkillType().getPart("description");
	}

	/** @see Skill#getName() */
	public static TLProperty getNameSkillAttr() {
		return (TLProperty) getSkillType().getPart("name");
	}

	/**
	 * Creates a new instance of {@link Agent}.
	 * 
	 * @param context
	 *        The context to link the created instance in.
	 */
	public final Agent createAgent(TLObject context) {
		// The cast holds only while the knowledge base type AIAgent is wrapped by AgentImpl, which
		// implements Agent.
		return (Agent) createObject(getAgentType(), context);
	}

	/**
	 * Creates a new instance of {@link Agent}.
	 */ 
	public final Agent createAgent() {
		// A null context creates the object without linking it into any context.
		return createAgent(null);
	}

	/**
	 * Creates a new instance of {@link Skill}.
	 * 
	 * @param context
	 *        The context to link the created instance in.
	 */
	public final Skill createSkill(TLObject context) {
		// The cast holds only while the knowledge base type AISkill is wrapped by SkillImpl, which
		// implements Skill.
		return (Skill) createObject(getSkillType(), context);
	}

	/**
	 * Creates a new instance of {@link Skill}.
	 */ 
	public final Skill createSkill() {
		return createSkill(null);
	}

	/**
	 * Singleton access for the generated {@link TlAiCoreFactory}.
	 */
	public static TlAiCoreFactory getInstance() {
		// This returns whatever factory DynamicModelService registered for "tl.ai.core". The cast
		// fails if a factory of a different class is registered under that name.
		return (TlAiCoreFactory) DynamicModelService.getFactoryFor(TL_AI_CORE_STRUCTURE);
	}
}
