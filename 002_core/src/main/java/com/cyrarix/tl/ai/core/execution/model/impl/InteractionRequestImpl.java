package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.InteractionRequest;

/**
 * A question or approval a run asks of a person.
 */
public class InteractionRequestImpl extends AttributedWrapper implements InteractionRequest {

	/**
	 * Creates a {@link InteractionRequestImpl} for the given {@link KnowledgeObject}.
	 */
	public InteractionRequestImpl(KnowledgeObject ko) {
		super(ko);
	}

}
