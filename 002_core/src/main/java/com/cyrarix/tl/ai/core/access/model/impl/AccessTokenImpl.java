package com.cyrarix.tl.ai.core.access.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.access.model.AccessToken;

/**
 * Wrapper class for Access token.
 * 
 *         Class is generated for internal purpose do not modify!
 */
public class AccessTokenImpl extends AttributedWrapper implements AccessToken {

    /**
     * Constructs a new {@link AccessTokenImpl} for given {@link KnowledgeObject}.
     * 
     * @param ko
     *        should be of referenced mo type.
     */
    public AccessTokenImpl(KnowledgeObject ko) {
        // The knowledge object must belong to the type this wrapper is mapped to; the constructor
        // does not check it.
        super(ko);
    }
}
