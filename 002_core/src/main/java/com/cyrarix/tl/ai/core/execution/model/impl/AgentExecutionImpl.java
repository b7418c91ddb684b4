package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;

/**
 * One run of an agent within a session.
 */
public class AgentExecutionImpl extends AttributedWrapper implements AgentExecution {

	/**
	 * Creates a {@link AgentExecutionImpl} for the given {@link KnowledgeObject}.
	 */
	public AgentExecutionImpl(KnowledgeObject ko) {
		super(ko);
	}

}
