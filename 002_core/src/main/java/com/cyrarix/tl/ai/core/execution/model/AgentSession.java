package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.AgentSessionBase;

/**
 * A conversation with an agent: a chat, a script call or a background job.
 */
public interface AgentSession extends AgentSessionBase {

}
