package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What a subagent has done so far: its tool calls and how each ended, taken from its run's events.
 */
public class SubagentProgress implements AgentEventListener {

	/** How a tool call ended. */
	public enum Outcome {
		/** The call succeeded. */
		OK,
		/** The call failed. */
		FAILED,
		/** The call was not allowed to run. */
		DENIED;
	}

	/** One tool call. */
	public record Step(String toolName, Outcome outcome) {
	}

	private final List<Step> _steps = new ArrayList<>();

	@Override
	public synchronized void onEvent(AgentEvent event) {
		if (event instanceof AgentEvent.ToolCallCompleted completed) {
			_steps.add(new Step(completed.toolName(), Outcome.OK));
		} else if (event instanceof AgentEvent.ToolCallFailed failed) {
			_steps.add(new Step(failed.toolName(), Outcome.FAILED));
		} else if (event instanceof AgentEvent.ToolCallDenied denied) {
			_steps.add(new Step(denied.toolName(), Outcome.DENIED));
		}
	}

	/**
	 * The tool calls so far, in order.
	 */
	public synchronized List<Step> steps() {
		return List.copyOf(_steps);
	}

}
