package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.AgentTaskBase;

/**
 * A task on the task list of a session.
 */
public interface AgentTask extends AgentTaskBase {

}
