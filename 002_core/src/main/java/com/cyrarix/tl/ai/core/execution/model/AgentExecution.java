package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.AgentExecutionBase;

/**
 * One run of an agent within a session.
 */
public interface AgentExecution extends AgentExecutionBase {

}
