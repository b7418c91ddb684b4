package com.cyrarix.tl.ai.core.screenshots.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.screenshots.model.Screenshot;

/**
 * A picture of a web page that an agent took.
 */
public class ScreenshotImpl extends AttributedWrapper implements Screenshot {

	/**
	 * Creates a {@link ScreenshotImpl} for the given {@link KnowledgeObject}.
	 */
	public ScreenshotImpl(KnowledgeObject ko) {
		super(ko);
	}

}
