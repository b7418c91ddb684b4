package com.cyrarix.tl.ai.core.observe;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.tool.api.RunInfo;

import java.util.List;

/**
 * Wires the registered observers to the runs of this application.
 *
 * <p>
 * {@link #observe} wraps the listener of every run. Before {@link #install} is called it returns
 * the given listener itself.
 * </p>
 */
public final class RunObservers {

	private record Installed(List<RunObserver> observers, ObserverQueue queue) {
		// Pure data.
	}

	/**
	 * The field is volatile so that observe reads the latest install without locking. The
	 * synchronization only serializes installs.
	 */
	private static volatile Installed _installed;

	private RunObservers() {
		// Static helper.
	}

	/**
	 * Installs the observers for this application, closing the queue of the ones installed before.
	 */
	public static synchronized void install(List<RunObserver> observers) {
		Installed before = _installed;
		// An empty list yields null, which makes observe return the listener itself. The list is
		// copied, so later changes by the caller do not reach the running queue.
		_installed = observers.isEmpty() ? null : new Installed(List.copyOf(observers), new ObserverQueue("ai-run-observers"));
		if (before != null) {
			// The old queue is closed only after the new one is published. Listeners created
			// earlier keep their captured Installed and drain into the closed queue, where their
			// observations are dropped.
			before.queue().close();
		}
	}

	/**
	 * Taps an agent loop of the given tool context.
	 *
	 * @param context
	 *        the context describing the caller.
	 * @param listener
	 *        the listener leading to the client.
	 * @return The listener to hand the loop. With no observers installed, <code>listener</code>
	 *         itself.
	 */
	public static AgentEventListener observe(ToolContext context, AgentEventListener listener) {
		// The value is read once, so a listener keeps the observers that were installed when it
		// was created.
		Installed installed = _installed;
		if (installed == null) {
			return listener;
		}
		return new AgentEventListener() {
			private ObservedRun _run;

			@Override
			public void onEvent(AgentEvent event) {
				// The client listener is called first and synchronously. If it throws, the
				// observers do not see this event.
				listener.onEvent(event);

				// Streaming deltas are not passed to the observers.
				if (event instanceof AgentEvent.TextDelta || event instanceof AgentEvent.ThinkingDelta) {
					return;
				}

				// Events before RunStarted are never observed. A second RunStarted replaces the
				// description for the events after it.
				if (event instanceof AgentEvent.RunStarted started) {
					_run = describe(context, started);
				}
				ObservedRun run = _run;
				if (run == null) {
					// No run described yet.
					return;
				}
				// The run is captured from a local variable so that the lambda sees this event's
				// description, even if _run changes later.
				installed.queue().deliver(installed.observers(), observer -> observer.onEvent(run, event));
			}
		};
	}

	private static ObservedRun describe(ToolContext context, AgentEvent.RunStarted started) {
		RunInfo info = context.runInfo();
		RunPrincipal principal = context.security().principal();
		// A missing principal or account gives a null account. Entry point and parent also fall
		// back to null for runs without a caller.
		String account = (principal == null || principal.account() == null) ? null : principal.account().getName();
		return new ObservedRun(
			started.runId(),
			info.agentName(),
			account,
			principal == null ? null : principal.entryPoint(),
			info.conversationId(),
			info.parent() == null ? null : info.parent().runId(),
			started.model());
	}

}
