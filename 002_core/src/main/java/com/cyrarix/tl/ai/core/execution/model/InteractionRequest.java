package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.InteractionRequestBase;

/**
 * A question or approval a run asks of a person.
 */
public interface InteractionRequest extends InteractionRequestBase {

}
