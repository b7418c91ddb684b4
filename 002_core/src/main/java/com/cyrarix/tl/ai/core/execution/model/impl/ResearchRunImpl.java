package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.ResearchRun;

/**
 * A research run kept for the user: question, report, sources and findings.
 */
public class ResearchRunImpl extends AttributedWrapper implements ResearchRun {

	/**
	 * Creates a {@link ResearchRunImpl} for the given {@link KnowledgeObject}.
	 */
	public ResearchRunImpl(KnowledgeObject ko) {
		super(ko);
	}

}
