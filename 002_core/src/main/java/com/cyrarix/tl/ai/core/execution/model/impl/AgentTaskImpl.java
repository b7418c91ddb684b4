package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.AgentTask;

/**
 * A task on the task list of a session.
 */
public class AgentTaskImpl extends AttributedWrapper implements AgentTask {

	/**
	 * Creates a {@link AgentTaskImpl} for the given {@link KnowledgeObject}.
	 */
	public AgentTaskImpl(KnowledgeObject ko) {
		super(ko);
	}

}
