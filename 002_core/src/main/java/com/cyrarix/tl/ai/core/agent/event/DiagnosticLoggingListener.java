package com.cyrarix.tl.ai.core.agent.event;

import com.cyrarix.basic.Logger;

/**
 * Logs the events of a run that tell of a failure or a limit, and forwards every event.
 */
public class DiagnosticLoggingListener implements AgentEventListener {

	private final AgentEventListener _delegate;

	/**
	 * Creates a {@link DiagnosticLoggingListener} in front of the given listener.
	 */
	public DiagnosticLoggingListener(AgentEventListener delegate) {
		_delegate = delegate;
	}

	@Override
	public void onEvent(AgentEvent event) {
		if (event instanceof AgentEvent.ProviderError e) {
			Logger.warn("Run " + e.runId() + " turn " + e.turnNumber() + ": provider error " + e.kind() + ": "
				+ e.message(), DiagnosticLoggingListener.class);
		} else if (event instanceof AgentEvent.ToolCallFailed e) {
			Logger.info("Run " + e.runId() + " turn " + e.turnNumber() + ": tool " + e.toolName() + " failed: "
				+ e.errorMessage(), DiagnosticLoggingListener.class);
		} else if (event instanceof AgentEvent.ModelSwitched e) {
			Logger.warn("Run " + e.runId() + ": model " + e.fromModel() + " replaced by " + e.toModel() + ": "
				+ e.reason(), DiagnosticLoggingListener.class);
		} else if (event instanceof AgentEvent.RunCompleted e) {
			Logger.info("Run " + e.runId() + " ended after " + e.turnNumber() + " turns: " + e.reason(),
				DiagnosticLoggingListener.class);
		}
		_delegate.onEvent(event);
	}

}
