package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.tl.ai.core.execution.model.AgentExecution;

/**
 * Where a run records itself: its identifier, its conversation and the model it runs on.
 *
 * <p>
 * A handle without a conversation belongs to a run that is not recorded.
 * </p>
 */
public class ExecutionHandle {

	private final String _conversationId;

	private volatile String _runId;

	private volatile String _model;

	private volatile String _providerId;

	private volatile AgentExecution _execution;

	/**
	 * Creates an {@link ExecutionHandle} of a run in the given conversation, {@code null} for none.
	 */
	public ExecutionHandle(String conversationId) {
		_conversationId = conversationId;
	}

	/**
	 * The conversation the run belongs to, {@code null} if none.
	 */
	public String conversationId() {
		return _conversationId;
	}

	/**
	 * The recorded run, {@code null} when the run is not recorded.
	 */
	public AgentExecution get() {
		return _execution;
	}

	/**
	 * Sets the recorded run.
	 */
	public void set(AgentExecution execution) {
		_execution = execution;
	}

	/**
	 * The identifier of the run, {@code null} before it started.
	 */
	public String runId() {
		return _runId;
	}

	/**
	 * Sets the identifier of the run.
	 */
	public void setRunId(String runId) {
		_runId = runId;
	}

	/**
	 * The model the run works on.
	 */
	public String model() {
		return _model;
	}

	/**
	 * The catalog provider of {@link #model()}, {@code null} if unknown.
	 */
	public String providerId() {
		return _providerId;
	}

	/**
	 * Sets the model the run works on.
	 */
	public void setModel(String model, String providerId) {
		_model = model;
		_providerId = providerId;
	}

}
