package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.execution.model.ArchivedPage;

/**
 * A web page as an agent read it, kept for the sources that cite it.
 */
public class ArchivedPageImpl extends AttributedWrapper implements ArchivedPage {

	/**
	 * Creates a {@link ArchivedPageImpl} for the given {@link KnowledgeObject}.
	 */
	public ArchivedPageImpl(KnowledgeObject ko) {
		super(ko);
	}

}
