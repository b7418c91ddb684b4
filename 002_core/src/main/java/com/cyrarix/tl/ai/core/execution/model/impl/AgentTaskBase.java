package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;

/**
 * A task on the task list of a session.
 */
public interface AgentTaskBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.AgentTask}.
	 */
	String AGENT_TASK_TYPE = "AgentTask";

	/**
	 * Part name of {@link #getContent()}.
	 */
	String CONTENT_ATTR = "content";

	/**
	 * Part name of {@link #getDisplayName()}.
	 */
	String DISPLAY_NAME_ATTR = "displayName";

	/**
	 * Part name of {@link #getLastTouchedByExecution()}.
	 */
	String LAST_TOUCHED_BY_EXECUTION_ATTR = "lastTouchedByExecution";

	/**
	 * Part name of {@link #getOrdinal()}.
	 */
	String ORDINAL_ATTR = "ordinal";

	/**
	 * Part name of {@link #getSession()}.
	 */
	String SESSION_ATTR = "session";

	/**
	 * Part name of {@link #getStatus()}.
	 */
	String STATUS_ATTR = "status";

	/**
	 * Part name of {@link #getSubject()}.
	 */
	String SUBJECT_ATTR = "subject";

	/**
	 * Part name of {@link #getTaskId()}.
	 */
	String TASK_ID_ATTR = "taskId";

	/**
	 * The task.
	 */
	default String getContent() {
		return (String) tValueByName(CONTENT_ATTR);
	}

	/**
	 * Setter for {@link #getContent()}.
	 */
	default void setContent(String newValue) {
		tUpdateByName(CONTENT_ATTR, newValue);
	}

	/**
	 * The name shown for the task.
	 */
	default String getDisplayName() {
		return (String) tValueByName(DISPLAY_NAME_ATTR);
	}

	/**
	 * Setter for {@link #getDisplayName()}.
	 */
	default void setDisplayName(String newValue) {
		tUpdateByName(DISPLAY_NAME_ATTR, newValue);
	}

	/**
	 * The run that last changed the task.
	 */
	default AgentExecution getLastTouchedByExecution() {
		return (AgentExecution) tValueByName(LAST_TOUCHED_BY_EXECUTION_ATTR);
	}

	/**
	 * Setter for {@link #getLastTouchedByExecution()}.
	 */
	default void setLastTouchedByExecution(AgentExecution newValue) {
		tUpdateByName(LAST_TOUCHED_BY_EXECUTION_ATTR, newValue);
	}

	/**
	 * The position in the list.
	 */
	default Integer getOrdinal() {
		return (Integer) tValueByName(ORDINAL_ATTR);
	}

	/**
	 * Setter for {@link #getOrdinal()}.
	 */
	default void setOrdinal(Integer newValue) {
		tUpdateByName(ORDINAL_ATTR, newValue);
	}

	/**
	 * The session of the task.
	 */
	default AgentSession getSession() {
		return (AgentSession) tValueByName(SESSION_ATTR);
	}

	/**
	 * Setter for {@link #getSession()}.
	 */
	default void setSession(AgentSession newValue) {
		tUpdateByName(SESSION_ATTR, newValue);
	}

	/**
	 * The status of the task.
	 */
	default String getStatus() {
		return (String) tValueByName(STATUS_ATTR);
	}

	/**
	 * Setter for {@link #getStatus()}.
	 */
	default void setStatus(String newValue) {
		tUpdateByName(STATUS_ATTR, newValue);
	}

	/**
	 * The subject of the task.
	 */
	default String getSubject() {
		return (String) tValueByName(SUBJECT_ATTR);
	}

	/**
	 * Setter for {@link #getSubject()}.
	 */
	default void setSubject(String newValue) {
		tUpdateByName(SUBJECT_ATTR, newValue);
	}

	/**
	 * The id of the task.
	 */
	default String getTaskId() {
		return (String) tValueByName(TASK_ID_ATTR);
	}

	/**
	 * Setter for {@link #getTaskId()}.
	 */
	default void setTaskId(String newValue) {
		tUpdateByName(TASK_ID_ATTR, newValue);
	}
}
