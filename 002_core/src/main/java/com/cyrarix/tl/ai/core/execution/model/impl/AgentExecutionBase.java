package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;

import java.util.Date;

/**
 * One run of an agent within a session.
 */
public interface AgentExecutionBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.AgentExecution}.
	 */
	String AGENT_EXECUTION_TYPE = "AgentExecution";

	/**
	 * Part name of {@link #getAgentName()}.
	 */
	String AGENT_NAME_ATTR = "agentName";

	/**
	 * Part name of {@link #getCacheReadTokens()}.
	 */
	String CACHE_READ_TOKENS_ATTR = "cacheReadTokens";

	/**
	 * Part name of {@link #getCacheWriteTokens()}.
	 */
	String CACHE_WRITE_TOKENS_ATTR = "cacheWriteTokens";

	/**
	 * Part name of {@link #getCancelRequested()}.
	 */
	String CANCEL_REQUESTED_ATTR = "cancelRequested";

	/**
	 * Part name of {@link #getCost()}.
	 */
	String COST_ATTR = "cost";

	/**
	 * Part name of {@link #getDisplayCost()}.
	 */
	String DISPLAY_COST_ATTR = "displayCost";

	/**
	 * Part name of {@link #getDisplayCurrency()}.
	 */
	String DISPLAY_CURRENCY_ATTR = "displayCurrency";

	/**
	 * Part name of {@link #getDisplayName()}.
	 */
	String DISPLAY_NAME_ATTR = "displayName";

	/**
	 * Part name of {@link #getEndedAt()}.
	 */
	String ENDED_AT_ATTR = "endedAt";

	/**
	 * Part name of {@link #getErrorMessage()}.
	 */
	String ERROR_MESSAGE_ATTR = "errorMessage";

	/**
	 * Part name of {@link #getInputTokens()}.
	 */
	String INPUT_TOKENS_ATTR = "inputTokens";

	/**
	 * Part name of {@link #getModel()}.
	 */
	String MODEL_ATTR = "model";

	/**
	 * Part name of {@link #getOutputTokens()}.
	 */
	String OUTPUT_TOKENS_ATTR = "outputTokens";

	/**
	 * Part name of {@link #getParentExecution()}.
	 */
	String PARENT_EXECUTION_ATTR = "parentExecution";

	/**
	 * Part name of {@link #getProvider()}.
	 */
	String PROVIDER_ATTR = "provider";

	/**
	 * Part name of {@link #getResponse()}.
	 */
	String RESPONSE_ATTR = "response";

	/**
	 * Part name of {@link #getRunId()}.
	 */
	String RUN_ID_ATTR = "runId";

	/**
	 * Part name of {@link #getSession()}.
	 */
	String SESSION_ATTR = "session";

	/**
	 * Part name of {@link #getStartedAt()}.
	 */
	String STARTED_AT_ATTR = "startedAt";

	/**
	 * Part name of {@link #getStatus()}.
	 */
	String STATUS_ATTR = "status";

	/**
	 * Part name of {@link #getStopReason()}.
	 */
	String STOP_REASON_ATTR = "stopReason";

	/**
	 * Part name of {@link #getThinkingTokens()}.
	 */
	String THINKING_TOKENS_ATTR = "thinkingTokens";

	/**
	 * Part name of {@link #getTranscript()}.
	 */
	String TRANSCRIPT_ATTR = "transcript";

	/**
	 * The name of the agent.
	 */
	default String getAgentName() {
		return (String) tValueByName(AGENT_NAME_ATTR);
	}

	/**
	 * Setter for {@link #getAgentName()}.
	 */
	default void setAgentName(String newValue) {
		tUpdateByName(AGENT_NAME_ATTR, newValue);
	}

	/**
	 * Input tokens read from the cache.
	 */
	default Long getCacheReadTokens() {
		return (Long) tValueByName(CACHE_READ_TOKENS_ATTR);
	}

	/**
	 * Setter for {@link #getCacheReadTokens()}.
	 */
	default void setCacheReadTokens(Long newValue) {
		tUpdateByName(CACHE_READ_TOKENS_ATTR, newValue);
	}

	/**
	 * Input tokens written to the cache.
	 */
	default Long getCacheWriteTokens() {
		return (Long) tValueByName(CACHE_WRITE_TOKENS_ATTR);
	}

	/**
	 * Setter for {@link #getCacheWriteTokens()}.
	 */
	default void setCacheWriteTokens(Long newValue) {
		tUpdateByName(CACHE_WRITE_TOKENS_ATTR, newValue);
	}

	/**
	 * Whether the run was asked to stop.
	 */
	default Boolean getCancelRequested() {
		return (Boolean) tValueByName(CANCEL_REQUESTED_ATTR);
	}

	/**
	 * Setter for {@link #getCancelRequested()}.
	 */
	default void setCancelRequested(Boolean newValue) {
		tUpdateByName(CANCEL_REQUESTED_ATTR, newValue);
	}

	/**
	 * The cost of the run.
	 */
	default Double getCost() {
		return (Double) tValueByName(COST_ATTR);
	}

	/**
	 * Setter for {@link #getCost()}.
	 */
	default void setCost(Double newValue) {
		tUpdateByName(COST_ATTR, newValue);
	}

	/**
	 * The cost in the display currency.
	 */
	default Double getDisplayCost() {
		return (Double) tValueByName(DISPLAY_COST_ATTR);
	}

	/**
	 * Setter for {@link #getDisplayCost()}.
	 */
	default void setDisplayCost(Double newValue) {
		tUpdateByName(DISPLAY_COST_ATTR, newValue);
	}

	/**
	 * The display currency.
	 */
	default String getDisplayCurrency() {
		return (String) tValueByName(DISPLAY_CURRENCY_ATTR);
	}

	/**
	 * Setter for {@link #getDisplayCurrency()}.
	 */
	default void setDisplayCurrency(String newValue) {
		tUpdateByName(DISPLAY_CURRENCY_ATTR, newValue);
	}

	/**
	 * The name shown for the run.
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
	 * When the run ended.
	 */
	default Date getEndedAt() {
		return (Date) tValueByName(ENDED_AT_ATTR);
	}

	/**
	 * Setter for {@link #getEndedAt()}.
	 */
	default void setEndedAt(Date newValue) {
		tUpdateByName(ENDED_AT_ATTR, newValue);
	}

	/**
	 * Why the run failed, if it did.
	 */
	default String getErrorMessage() {
		return (String) tValueByName(ERROR_MESSAGE_ATTR);
	}

	/**
	 * Setter for {@link #getErrorMessage()}.
	 */
	default void setErrorMessage(String newValue) {
		tUpdateByName(ERROR_MESSAGE_ATTR, newValue);
	}

	/**
	 * Input tokens.
	 */
	default Long getInputTokens() {
		return (Long) tValueByName(INPUT_TOKENS_ATTR);
	}

	/**
	 * Setter for {@link #getInputTokens()}.
	 */
	default void setInputTokens(Long newValue) {
		tUpdateByName(INPUT_TOKENS_ATTR, newValue);
	}

	/**
	 * The model.
	 */
	default String getModel() {
		return (String) tValueByName(MODEL_ATTR);
	}

	/**
	 * Setter for {@link #getModel()}.
	 */
	default void setModel(String newValue) {
		tUpdateByName(MODEL_ATTR, newValue);
	}

	/**
	 * Output tokens.
	 */
	default Long getOutputTokens() {
		return (Long) tValueByName(OUTPUT_TOKENS_ATTR);
	}

	/**
	 * Setter for {@link #getOutputTokens()}.
	 */
	default void setOutputTokens(Long newValue) {
		tUpdateByName(OUTPUT_TOKENS_ATTR, newValue);
	}

	/**
	 * The run that started this one, if any.
	 */
	default AgentExecution getParentExecution() {
		return (AgentExecution) tValueByName(PARENT_EXECUTION_ATTR);
	}

	/**
	 * Setter for {@link #getParentExecution()}.
	 */
	default void setParentExecution(AgentExecution newValue) {
		tUpdateByName(PARENT_EXECUTION_ATTR, newValue);
	}

	/**
	 * The provider.
	 */
	default String getProvider() {
		return (String) tValueByName(PROVIDER_ATTR);
	}

	/**
	 * Setter for {@link #getProvider()}.
	 */
	default void setProvider(String newValue) {
		tUpdateByName(PROVIDER_ATTR, newValue);
	}

	/**
	 * The answer of the run.
	 */
	default String getResponse() {
		return (String) tValueByName(RESPONSE_ATTR);
	}

	/**
	 * Setter for {@link #getResponse()}.
	 */
	default void setResponse(String newValue) {
		tUpdateByName(RESPONSE_ATTR, newValue);
	}

	/**
	 * The run id.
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
	 * The session of the run.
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
	 * When the run started.
	 */
	default Date getStartedAt() {
		return (Date) tValueByName(STARTED_AT_ATTR);
	}

	/**
	 * Setter for {@link #getStartedAt()}.
	 */
	default void setStartedAt(Date newValue) {
		tUpdateByName(STARTED_AT_ATTR, newValue);
	}

	/**
	 * The status of the run.
	 */
	default TLClassifier getStatus() {
		return (TLClassifier) tValueByName(STATUS_ATTR);
	}

	/**
	 * Setter for {@link #getStatus()}.
	 */
	default void setStatus(TLClassifier newValue) {
		tUpdateByName(STATUS_ATTR, newValue);
	}

	/**
	 * Why the run stopped.
	 */
	default String getStopReason() {
		return (String) tValueByName(STOP_REASON_ATTR);
	}

	/**
	 * Setter for {@link #getStopReason()}.
	 */
	default void setStopReason(String newValue) {
		tUpdateByName(STOP_REASON_ATTR, newValue);
	}

	/**
	 * Thinking tokens.
	 */
	default Long getThinkingTokens() {
		return (Long) tValueByName(THINKING_TOKENS_ATTR);
	}

	/**
	 * Setter for {@link #getThinkingTokens()}.
	 */
	default void setThinkingTokens(Long newValue) {
		tUpdateByName(THINKING_TOKENS_ATTR, newValue);
	}

	/**
	 * The transcript of the run, JSON.
	 */
	default String getTranscript() {
		return (String) tValueByName(TRANSCRIPT_ATTR);
	}

	/**
	 * Setter for {@link #getTranscript()}.
	 */
	default void setTranscript(String newValue) {
		tUpdateByName(TRANSCRIPT_ATTR, newValue);
	}
}
