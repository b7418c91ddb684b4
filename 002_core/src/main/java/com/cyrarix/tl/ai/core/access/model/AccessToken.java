package com.cyrarix.tl.ai.core.access.model;

import com.cyrarix.tl.ai.core.access.model.impl.AccessTokenBase;

/**
 * Interface for AccessTokens each specialization of this interface must be registered in the
 * {@link TlAiAccessFactory} and must be annotated with ElementType configuration.
 */
public interface AccessToken extends AccessTokenBase {

}
