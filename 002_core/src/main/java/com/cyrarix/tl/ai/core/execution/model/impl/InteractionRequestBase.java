package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;

import java.util.Date;

/**
 * A question or approval a run asks of a person.
 */
public interface InteractionRequestBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.InteractionRequest}.
	 */
	String INTERACTION_REQUEST_TYPE = "InteractionRequest";

	/**
	 * Part name of {@link #getCreatedAt()}.
	 */
	String CREATED_AT_ATTR = "createdAt";

	/**
	 * Part name of {@link #getDisplayName()}.
	 */
	String DISPLAY_NAME_ATTR = "displayName";

	/**
	 * Part name of {@link #getExecution()}.
	 */
	String EXECUTION_ATTR = "execution";

	/**
	 * Part name of {@link #getHeader()}.
	 */
	String HEADER_ATTR = "header";

	/**
	 * Part name of {@link #getPayload()}.
	 */
	String PAYLOAD_ATTR = "payload";

	/**
	 * Part name of {@link #getPrompt()}.
	 */
	String PROMPT_ATTR = "prompt";

	/**
	 * Part name of {@link #getRequestId()}.
	 */
	String REQUEST_ID_ATTR = "requestId";

	/**
	 * Part name of {@link #getResolution()}.
	 */
	String RESOLUTION_ATTR = "resolution";

	/**
	 * Part name of {@link #getResolvedAt()}.
	 */
	String RESOLVED_AT_ATTR = "resolvedAt";

	/**
	 * Part name of {@link #getResponder()}.
	 */
	String RESPONDER_ATTR = "responder";

	/**
	 * Part name of {@link #getState()}.
	 */
	String STATE_ATTR = "state";

	/**
	 * Part name of {@link #getType()}.
	 */
	String TYPE_ATTR = "type";

	/**
	 * When the request was made.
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
	 * The name shown for the request.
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
	 * The run that asks.
	 */
	default AgentExecution getExecution() {
		return (AgentExecution) tValueByName(EXECUTION_ATTR);
	}

	/**
	 * Setter for {@link #getExecution()}.
	 */
	default void setExecution(AgentExecution newValue) {
		tUpdateByName(EXECUTION_ATTR, newValue);
	}

	/**
	 * A short header.
	 */
	default String getHeader() {
		return (String) tValueByName(HEADER_ATTR);
	}

	/**
	 * Setter for {@link #getHeader()}.
	 */
	default void setHeader(String newValue) {
		tUpdateByName(HEADER_ATTR, newValue);
	}

	/**
	 * The details, JSON.
	 */
	default String getPayload() {
		return (String) tValueByName(PAYLOAD_ATTR);
	}

	/**
	 * Setter for {@link #getPayload()}.
	 */
	default void setPayload(String newValue) {
		tUpdateByName(PAYLOAD_ATTR, newValue);
	}

	/**
	 * The question.
	 */
	default String getPrompt() {
		return (String) tValueByName(PROMPT_ATTR);
	}

	/**
	 * Setter for {@link #getPrompt()}.
	 */
	default void setPrompt(String newValue) {
		tUpdateByName(PROMPT_ATTR, newValue);
	}

	/**
	 * The id of the request.
	 */
	default String getRequestId() {
		return (String) tValueByName(REQUEST_ID_ATTR);
	}

	/**
	 * Setter for {@link #getRequestId()}.
	 */
	default void setRequestId(String newValue) {
		tUpdateByName(REQUEST_ID_ATTR, newValue);
	}

	/**
	 * The answer.
	 */
	default String getResolution() {
		return (String) tValueByName(RESOLUTION_ATTR);
	}

	/**
	 * Setter for {@link #getResolution()}.
	 */
	default void setResolution(String newValue) {
		tUpdateByName(RESOLUTION_ATTR, newValue);
	}

	/**
	 * When it was answered.
	 */
	default Date getResolvedAt() {
		return (Date) tValueByName(RESOLVED_AT_ATTR);
	}

	/**
	 * Setter for {@link #getResolvedAt()}.
	 */
	default void setResolvedAt(Date newValue) {
		tUpdateByName(RESOLVED_AT_ATTR, newValue);
	}

	/**
	 * Who answered.
	 */
	default Person getResponder() {
		return (Person) tValueByName(RESPONDER_ATTR);
	}

	/**
	 * Setter for {@link #getResponder()}.
	 */
	default void setResponder(Person newValue) {
		tUpdateByName(RESPONDER_ATTR, newValue);
	}

	/**
	 * The state of the request.
	 */
	default TLClassifier getState() {
		return (TLClassifier) tValueByName(STATE_ATTR);
	}

	/**
	 * Setter for {@link #getState()}.
	 */
	default void setState(TLClassifier newValue) {
		tUpdateByName(STATE_ATTR, newValue);
	}

	/**
	 * The type of the request.
	 */
	default TLClassifier getType() {
		return (TLClassifier) tValueByName(TYPE_ATTR);
	}

	/**
	 * Setter for {@link #getType()}.
	 */
	default void setType(TLClassifier newValue) {
		tUpdateByName(TYPE_ATTR, newValue);
	}
}
