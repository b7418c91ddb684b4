package com.cyrarix.tl.ai.core.observe;

import com.cyrarix.tl.ai.core.agent.event.AgentEvent;

/**
 * Receives the events of agent runs, for instance for auditing.
 *
 * <p>
 * Events are delivered asynchronously. A failing observer is logged instead of being propagated.
 * </p>
 */
@FunctionalInterface
public interface RunObserver {

	/**
	 * Receives one event of a run.
	 */
	void onEvent(ObservedRun run, AgentEvent event);

}
