package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.ResearchFinding;

/**
 * A finding recorded by a research run.
 */
public class ResearchFindingImpl extends AttributedWrapper implements ResearchFinding {

	/**
	 * Creates a {@link ResearchFindingImpl} for the given {@link KnowledgeObject}.
	 */
	public ResearchFindingImpl(KnowledgeObject ko) {
		super(ko);
	}

}
