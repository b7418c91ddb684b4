package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;

/**
 * A source a research run read.
 */
public class ResearchSourceImpl extends AttributedWrapper implements ResearchSource {

	/**
	 * Creates a {@link ResearchSourceImpl} for the given {@link KnowledgeObject}.
	 */
	public ResearchSourceImpl(KnowledgeObject ko) {
		super(ko);
	}

}
