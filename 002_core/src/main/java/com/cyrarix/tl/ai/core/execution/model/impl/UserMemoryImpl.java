package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.UserMemory;

/**
 * A note an agent keeps about a user.
 */
public class UserMemoryImpl extends AttributedWrapper implements UserMemory {

	/**
	 * Creates a {@link UserMemoryImpl} for the given {@link KnowledgeObject}.
	 */
	public UserMemoryImpl(KnowledgeObject ko) {
		super(ko);
	}

}
