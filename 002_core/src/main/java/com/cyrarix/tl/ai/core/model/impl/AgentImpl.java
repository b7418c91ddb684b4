package com.cyrarix.tl.ai.core.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.model.Agent;

/**
 * AI agent - A model-driven task/workflow
 */
public class AgentImpl extends AttributedWrapper implements Agent {

	/**
	 * Creates a {@link AgentImpl} for the given {@link KnowledgeObject}.
	 */
	public AgentImpl(KnowledgeObject ko) {
		// Instances are created through the knowledge base for type AIAgent rather than
		// constructed directly.
		super(ko);
	}

}
