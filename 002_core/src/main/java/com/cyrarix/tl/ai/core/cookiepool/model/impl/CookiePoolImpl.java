package com.cyrarix.tl.ai.core.cookiepool.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.cookiepool.model.CookiePool;

/**
 * Implementation of {@link CookiePool} backed by a {@link KnowledgeObject}.
 */
public class CookiePoolImpl extends AttributedWrapper implements CookiePool {

	/** Creates a {@link CookiePoolImpl} wrapping the given {@link KnowledgeObject}. */
	public CookiePoolImpl(KnowledgeObject ko) {
		super(ko);
	}

}
