package com.cyrarix.tl.ai.core.access.model.impl;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.tl.ai.core.access.model.AccessTokenRequest;

/**
 * Wrapper class for Access Token Request.
 * 
 *         Class is generated for internal purpose do not modify!
 */
public class AccessTokenRequestImpl extends AttributedWrapper implements AccessTokenRequest {

    /**
     * Constructs a new {@link AccessTokenRequestImpl} for given {@link KnowledgeObject}.
     * 
     * @param ko
     *        should be of referenced mo type.
     */
    public AccessTokenRequestImpl(KnowledgeObject ko) {
        // No type check happens here; the knowledge object must belong to the request type.
        super(ko);
    }
}
