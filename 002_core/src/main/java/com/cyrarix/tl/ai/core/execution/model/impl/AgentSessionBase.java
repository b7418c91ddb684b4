package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;

import java.util.Date;

/**
 * A conversation with an agent: a chat, a script call or a background job.
 */
public interface AgentSessionBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.AgentSession}.
	 */
	String AGENT_SESSION_TYPE = "AgentSession";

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
	 * Part name of {@link #getLastUpdated()}.
	 */
	String LAST_UPDATED_ATTR = "lastUpdated";

	/**
	 * Part name of {@link #getMetadata()}.
	 */
	String METADATA_ATTR = "metadata";

	/**
	 * Part name of {@link #getOwner()}.
	 */
	String OWNER_ATTR = "owner";

	/**
	 * Part name of {@link #getStatus()}.
	 */
	String STATUS_ATTR = "status";

	/**
	 * Part name of {@link #getSubject()}.
	 */
	String SUBJECT_ATTR = "subject";

	/**
	 * Part name of {@link #getTitle()}.
	 */
	String TITLE_ATTR = "title";

	/**
	 * When the session was created.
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
	 * The name shown for the session.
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
	 * The kind of the session.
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
	 * When the session last changed.
	 */
	default Date getLastUpdated() {
		return (Date) tValueByName(LAST_UPDATED_ATTR);
	}

	/**
	 * Setter for {@link #getLastUpdated()}.
	 */
	default void setLastUpdated(Date newValue) {
		tUpdateByName(LAST_UPDATED_ATTR, newValue);
	}

	/**
	 * The session metadata, JSON.
	 */
	default String getMetadata() {
		return (String) tValueByName(METADATA_ATTR);
	}

	/**
	 * Setter for {@link #getMetadata()}.
	 */
	default void setMetadata(String newValue) {
		tUpdateByName(METADATA_ATTR, newValue);
	}

	/**
	 * Whom the session belongs to.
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
	 * The status of the session.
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
	 * The object the session is about, if any.
	 */
	default TLObject getSubject() {
		return (TLObject) tValueByName(SUBJECT_ATTR);
	}

	/**
	 * Setter for {@link #getSubject()}.
	 */
	default void setSubject(TLObject newValue) {
		tUpdateByName(SUBJECT_ATTR, newValue);
	}

	/**
	 * The title of the session.
	 */
	default String getTitle() {
		return (String) tValueByName(TITLE_ATTR);
	}

	/**
	 * Setter for {@link #getTitle()}.
	 */
	default void setTitle(String newValue) {
		tUpdateByName(TITLE_ATTR, newValue);
	}
}
