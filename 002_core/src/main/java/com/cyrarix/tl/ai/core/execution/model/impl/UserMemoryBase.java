package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;

import java.util.Date;

/**
 * A note an agent keeps about a user.
 */
public interface UserMemoryBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.UserMemory}.
	 */
	String USER_MEMORY_TYPE = "UserMemory";

	/**
	 * Part name of {@link #getCreatedAt()}.
	 */
	String CREATED_AT_ATTR = "createdAt";

	/**
	 * Part name of {@link #getDisplayName()}.
	 */
	String DISPLAY_NAME_ATTR = "displayName";

	/**
	 * Part name of {@link #getKind()}.
	 */
	String KIND_ATTR = "kind";

	/**
	 * Part name of {@link #getOwner()}.
	 */
	String OWNER_ATTR = "owner";

	/**
	 * Part name of {@link #getRunId()}.
	 */
	String RUN_ID_ATTR = "runId";

	/**
	 * Part name of {@link #getSession()}.
	 */
	String SESSION_ATTR = "session";

	/**
	 * Part name of {@link #getText()}.
	 */
	String TEXT_ATTR = "text";

	/**
	 * When the note was made.
	 */
	default Date getCreatedAt() {
		return (Date) tValueByName(CREATED_AT_ATTR);
	}

	/**
	 * Setter for {@link #getCreatedAt()}.
	 */
	default void setCreatedAt(Date newValue) {
		tUpdateByName(CREATED_AT_ATTR, newValue);
	}

	/**
	 * The name shown for the note.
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
	 * The kind of the note.
	 */
	default TLClassifier getKind() {
		return (TLClassifier) tValueByName(KIND_ATTR);
	}

	/**
	 * Setter for {@link #getKind()}.
	 */
	default void setKind(TLClassifier newValue) {
		tUpdateByName(KIND_ATTR, newValue);
	}

	/**
	 * Whom the note is about.
	 */
	default Person getOwner() {
		return (Person) tValueByName(OWNER_ATTR);
	}

	/**
	 * Setter for {@link #getOwner()}.
	 */
	default void setOwner(Person newValue) {
		tUpdateByName(OWNER_ATTR, newValue);
	}

	/**
	 * The run that made the note.
	 */
	default String getRunId() {
		return (String) tValueByName(RUN_ID_ATTR);
	}

	/**
	 * Setter for {@link #getRunId()}.
	 */
	default void setRunId(String newValue) {
		tUpdateByName(RUN_ID_ATTR, newValue);
	}

	/**
	 * The session that made the note.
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
	 * The note.
	 */
	default String getText() {
		return (String) tValueByName(TEXT_ATTR);
	}

	/**
	 * Setter for {@link #getText()}.
	 */
	default void setText(String newValue) {
		tUpdateByName(TEXT_ATTR, newValue);
	}
}
