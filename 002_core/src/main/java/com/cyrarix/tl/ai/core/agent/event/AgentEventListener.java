package com.cyrarix.tl.ai.core.agent.event;

/**
 * Receives the events of an agent run.
 */
@FunctionalInterface
public interface AgentEventListener {

	/**
	 * Handles the given event.
	 */
	void onEvent(AgentEvent event);

	/**
	 * A listener that hands the events to the given one, one at a time, since tool calls report
	 * from several threads.
	 */
	static AgentEventListener serializing(AgentEventListener listener) {
		Object lock = new Object();
		return event -> {
			synchronized (lock) {
				listener.onEvent(event);
			}
		};
	}

}
