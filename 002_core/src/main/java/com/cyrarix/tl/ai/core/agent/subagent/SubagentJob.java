package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.core.citation.ReadingList;

/**
 * A task that the lead agent gave to a subagent, and what became of it.
 */
public class SubagentJob {

	private final String _subagentId;

	private final String _targetAgentName;

	private final String _task;

	private final ReadingList _readingList = new ReadingList();

	private final SubagentProgress _progress = new SubagentProgress();

	private volatile SubagentJobStatus _status = SubagentJobStatus.QUEUED;

	private volatile SubagentResult _result;

	private volatile String _error;

	private volatile String _question;

	/**
	 * Creates a {@link SubagentJob}.
	 *
	 * @param subagentId
	 *        The identifier of the subagent, such as {@code subagent-3}.
	 * @param targetAgentName
	 *        The agent that does the task.
	 * @param task
	 *        The task.
	 */
	public SubagentJob(String subagentId, String targetAgentName, String task) {
		_subagentId = subagentId;
		_targetAgentName = targetAgentName;
		_task = task;
	}

	/** The identifier of the subagent. */
	public String subagentId() {
		return _subagentId;
	}

	/** The agent that does the task. */
	public String targetAgentName() {
		return _targetAgentName;
	}

	/** The task. */
	public String task() {
		return _task;
	}

	/** Where the job stands. */
	public SubagentJobStatus status() {
		return _status;
	}

	/** The sources the subagent read. */
	public ReadingList readingList() {
		return _readingList;
	}

	/** What the subagent has done so far; it listens to the subagent's run. */
	public SubagentProgress progress() {
		return _progress;
	}

	/** The answer, {@code null} before the job is {@link SubagentJobStatus#DONE done}. */
	public SubagentResult result() {
		return _result;
	}

	/** Why the job failed, {@code null} if it did not. */
	public String error() {
		return _error;
	}

	/** The question the subagent asks its lead, {@code null} if none. */
	public String question() {
		return _question;
	}

	/** The subagent began to work. */
	public void started() {
		_status = SubagentJobStatus.RUNNING;
	}

	/** The subagent finished with the given answer. */
	public void finished(SubagentResult result) {
		_result = result;
		_status = SubagentJobStatus.DONE;
	}

	/** The subagent failed. */
	public void failed(String error) {
		_error = error;
		_status = SubagentJobStatus.FAILED;
	}

	/** The job was stopped. */
	public void cancelled() {
		_status = SubagentJobStatus.CANCELLED;
	}

	/** The subagent asks its lead the given question. */
	public void ask(String question) {
		_question = question;
	}

}
