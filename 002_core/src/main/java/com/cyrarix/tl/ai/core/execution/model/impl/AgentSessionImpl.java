package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;

/**
 * A conversation with an agent: a chat, a script call or a background job.
 */
public class AgentSessionImpl extends AttributedWrapper implements AgentSession {

	/**
	 * Creates a {@link AgentSessionImpl} for the given {@link KnowledgeObject}.
	 */
	public AgentSessionImpl(KnowledgeObject ko) {
		super(ko);
	}

}
