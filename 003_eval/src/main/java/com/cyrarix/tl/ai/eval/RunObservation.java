package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.message.TokenUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * What a listener saw of one run: turns, tool calls, usage, the stop reason and infrastructure
 * failures.
 *
 * <p>
 * The tool calls are recorded by the model's own name for each call. {@link #calls()} keeps the
 * arguments of the started calls as well.
 * </p>
 *
 * <p>
 * The infrastructure failures are provider errors of the kinds {@code AUTHENTICATION}, {@code
 * BILLING} and {@code OVERLOADED}.
 * </p>
 */
public class RunObservation implements AgentEventListener {

	/**
	 * One tool call of the run: the model's own name and the arguments of the call.
	 */
	public record Call(String name, String argsJson) {}

	/** Error kinds that make a run infrastructure rather than signal. */
	private static final Set<String> INFRASTRUCTURE_KINDS = Set.of("AUTHENTICATION", "BILLING", "OVERLOADED");

	/**
	 * Events may arrive on another thread than the one reading the results; the lists are
	 * synchronized and the fields volatile for that reason.
	 */
	private final List<String> _toolCalls = Collections.synchronizedList(new ArrayList<>());

	private final List<Call> _calls = Collections.synchronizedList(new ArrayList<>());

	private volatile int _turns;

	private volatile TokenUsage _usage = TokenUsage.EMPTY;

	private volatile StopReason _stopReason;

	private volatile String _infrastructureFailure;

	@Override
	public void onEvent(AgentEvent event_) {
		if (event_ instanceof AgentEvent.TurnStarted turn) {
			// Keeping the maximum makes the count independent of the order in which turn events
			// arrive.
			_turns = Math.max(_turns, turn.turnNumber());
		} else if (event_ instanceof AgentEvent.ToolCallStarted call) {
			_toolCalls.add(call.toolName());
			// Only started calls are kept with arguments; denied calls appear in toolCalls but not
			// in calls, so the two lists can differ in length.
			_calls.add(new Call(call.toolName(), call.argsJson()));
		} else if (event_ instanceof AgentEvent.ToolCallDenied denied) {
			// A denied call still counts as an attempted call.
			_toolCalls.add(denied.toolName());
		} else if (event_ instanceof AgentEvent.ProviderError error) {
			if (INFRASTRUCTURE_KINDS.contains(error.kind())) {
				// A later infrastructure error overwrites an earlier one; other error kinds leave
				// the field untouched so the run is graded normally.
				_infrastructureFailure = error.kind() + ": " + error.message();
			}
		} else if (event_ instanceof AgentEvent.RunCompleted completed) {
			_stopReason = completed.reason();
			if (completed.totalUsage() != null) {
				// A completion without usage keeps the previous value, which stays EMPTY unless
				// set before.
				_usage = completed.totalUsage();
			}
		}
	}

	/**
	 * Tool calls in the order in which they happened, duplicates included.
	 */
	public List<String> toolCalls() {
		synchronized (_toolCalls) {
			// Copying under the list's own lock prevents a concurrent add from breaking the copy.
			return List.copyOf(_toolCalls);
		}
	}

	/**
	 * The started tool calls with their arguments in the order in which they happened.
	 */
	public List<Call> calls() {
		synchronized (_calls) {
			return List.copyOf(_calls);
		}
	}

	/**
	 * Turns of this run: the highest turn number the listener saw.
	 */
	public int turns() {
		return _turns;
	}

	/**
	 * Total usage of the run as reported by {@link AgentEvent.RunCompleted}; empty if the run
	 * did not complete.
	 */
	public TokenUsage usage() {
		return _usage;
	}

	/**
	 * The last infrastructure error of the run, or {@code null}.
	 */
	public String infrastructureFailure() {
		return _infrastructureFailure;
	}

	/**
	 * Why the run stopped, or {@code null} if the stream ended without {@link
	 * AgentEvent.RunCompleted}.
	 */
	public StopReason stopReason() {
		return _stopReason;
	}

}
