package com.cyrarix.tl.ai.core.session;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.tool.api.ToolMode;

/**
 * One entry of a {@link Turn} in the {@link ConversationLog}: text, thinking, a tool call, an
 * approval, a question to the user, a compaction, an error, a system notice, a transaction, a
 * delegation or a subagent.
 *
 * <p>
 * Parts are values: a change gives a new part that replaces the old one in its turn (see
 * {@link Turn#updatePart(String, Part)}).
 * </p>
 */
public sealed interface Part {

	/** The id of the part, unique within its log. */
	String id();

	/** When the part was written. */
	Instant timestamp();

	/**
	 * Answer text of the model, with the citations that its markers resolve to.
	 */
	record TextPart(String id, Instant timestamp, String text, List<Citation> citations) implements Part {

		/** Canonical constructor: the citations are never {@code null}. */
		public TextPart {
			citations = citations == null ? List.of() : List.copyOf(citations);
		}

		/** A text without citations. */
		public TextPart(String id, Instant timestamp, String text) {
			this(id, timestamp, text, List.of());
		}

		/** A copy with the given text and citations. */
		public TextPart withText(String newText, List<Citation> newCitations) {
			return new TextPart(id, timestamp, newText, newCitations);
		}
	}

	/**
	 * Reasoning of the model, with the token the provider needs to continue it.
	 */
	record ThinkingPart(String id, Instant timestamp, String text, String continuityToken, String provider)
			implements Part {

		/** A thinking part without provider. */
		public ThinkingPart(String id, Instant timestamp, String text, String continuityToken) {
			this(id, timestamp, text, continuityToken, null);
		}
	}

	/** The states of a tool call. */
	enum ToolCallStatus {
		/** The call runs. */
		RUNNING,
		/** The call gave its result. */
		COMPLETED,
		/** The call failed. */
		FAILED,
		/** The call was not allowed. */
		DENIED,
		/** The call completed, but its transaction was rolled back. */
		ROLLED_BACK;
	}

	/**
	 * A call of a tool.
	 */
	record ToolCallPart(String id, Instant timestamp, String toolName, String argsJson, ToolMode mode,
			ToolCallStatus status, String result, String errorMessage, String denyReason, long durationMs)
			implements Part {

		/** A call that has just started. */
		public static ToolCallPart started(String id, Instant timestamp, String toolName, String argsJson,
				ToolMode mode) {
			return new ToolCallPart(id, timestamp, toolName, argsJson, mode, ToolCallStatus.RUNNING, null, null,
				null, 0);
		}

		/** A call that was not allowed to run. */
		public static ToolCallPart denied(String id, Instant timestamp, String toolName, String argsJson,
				ToolMode mode, String reason) {
			return new ToolCallPart(id, timestamp, toolName, argsJson, mode, ToolCallStatus.DENIED, null, null,
				reason, 0);
		}

		/** This call, completed with the given result. */
		public ToolCallPart completed(String newResult, Duration duration) {
			return new ToolCallPart(id, timestamp, toolName, argsJson, mode, ToolCallStatus.COMPLETED, newResult,
				null, null, millis(duration));
		}

		/** This call, failed with the given error. */
		public ToolCallPart failed(String error, Duration duration) {
			return new ToolCallPart(id, timestamp, toolName, argsJson, mode, ToolCallStatus.FAILED, null, error,
				null, millis(duration));
		}

		/** This call, whose changes were rolled back for the given reason. */
		public ToolCallPart rolledBack(String reason) {
			return new ToolCallPart(id, timestamp, toolName, argsJson, mode, ToolCallStatus.ROLLED_BACK, result,
				reason, denyReason, durationMs);
		}

		private static long millis(Duration duration) {
			return duration == null ? 0 : duration.toMillis();
		}
	}

	/** The decision on an approval; a pending approval has none. */
	enum ApprovalDecision {
		/** Approved once. */
		APPROVED,
		/** Approved for the rest of the session. */
		APPROVED_FOR_SESSION,
		/** Denied. */
		DENIED,
		/** Nobody decided in time. */
		TIMED_OUT;
	}

	/**
	 * A request to approve a tool call.
	 */
	record ApprovalPart(String id, Instant timestamp, String toolCallId, String toolName, String argsJson,
			String displayReason, ToolMode mode, ApprovalDecision decision, String userComment, Instant resolvedAt)
			implements Part {

		/** An approval that waits for the user. */
		public static ApprovalPart pending(String id, Instant timestamp, String toolCallId, String toolName,
				String argsJson, String displayReason, ToolMode mode) {
			return new ApprovalPart(id, timestamp, toolCallId, toolName, argsJson, displayReason, mode, null, null,
				null);
		}

		/** This approval, decided. */
		public ApprovalPart resolve(ApprovalDecision newDecision, String comment, Instant at) {
			return new ApprovalPart(id, timestamp, toolCallId, toolName, argsJson, displayReason, mode, newDecision,
				comment, at);
		}
	}

	/**
	 * A question to the user.
	 */
	record InteractionPart(String id, Instant timestamp, String interactionType, String question, String header,
			List<String> options, boolean multiSelect, String userResponse, Instant resolvedAt) implements Part {

		/** A question that waits for its answer. */
		public static InteractionPart pending(String id, Instant timestamp, String interactionType, String question,
				String header, List<String> options, boolean multiSelect) {
			return new InteractionPart(id, timestamp, interactionType, question, header,
				options == null ? List.of() : List.copyOf(options), multiSelect, null, null);
		}

		/** This question, answered. */
		public InteractionPart resolve(String response, Instant at) {
			return new InteractionPart(id, timestamp, interactionType, question, header, options, multiSelect,
				response, at);
		}
	}

	/**
	 * A compaction of the conversation history.
	 */
	record CompactionPart(String id, Instant timestamp, int tokensBefore, int tokensAfter, String trigger,
			CompactionSidecar sidecar) implements Part {

		/** A compaction that has started. */
		public static CompactionPart started(String id, Instant timestamp, int tokensBefore, String trigger) {
			return new CompactionPart(id, timestamp, tokensBefore, -1, trigger, null);
		}

		/** This compaction, done. */
		public CompactionPart completed(int after, CompactionSidecar newSidecar) {
			return new CompactionPart(id, timestamp, tokensBefore, after, trigger, newSidecar);
		}
	}

	/**
	 * An error of the provider.
	 */
	record ErrorPart(String id, Instant timestamp, String kind, String message) implements Part {
		// Value.
	}

	/** The kinds of system notices. */
	enum SystemEventType {
		/** A message of the lead to a subagent. */
		LEAD_MESSAGE,
		/** A message of the user during the run. */
		USER_MESSAGE,
		/** The user stopped the run. */
		CANCELLED,
		/** The model was switched. */
		MODEL_CHANGED,
		/** Results of subagents were delivered. */
		SUBAGENT_RESULT,
		/** The lead was woken by news of its subagents. */
		LEAD_WOKEN,
		/** The model was asked to continue. */
		CONTINUATION_REQUESTED;
	}

	/**
	 * A notice of the framework.
	 */
	record SystemPart(String id, Instant timestamp, SystemEventType eventType, String details) implements Part {
		// Value.
	}

	/** The events of a transaction. */
	enum TransactionType {
		/** A transaction began. */
		BEGAN,
		/** It was committed. */
		COMMITTED,
		/** It was rolled back. */
		ROLLED_BACK;
	}

	/**
	 * An event of a transaction of the run.
	 */
	record TransactionPart(String id, Instant timestamp, TransactionType type, long revisionNumber, String reason)
			implements Part {
		// Value.
	}

	/**
	 * A synchronous delegation to another agent, with what the other agent did.
	 *
	 * <p>
	 * The child parts are one list shared by the part and all its copies, so that the delegation's
	 * listener can add to it while the part stands in its turn.
	 * </p>
	 */
	record DelegationPart(String id, Instant timestamp, String fromAgent, String toAgent, String inputSummary,
			String parentToolCallId, List<Part> childParts, String resultSummary, String childRunId, long durationMs,
			int turnsUsed, TokenUsage totalUsage, StopReason stopReason) implements Part {

		/** A delegation that has started. */
		public static DelegationPart started(String id, Instant timestamp, String fromAgent, String toAgent,
				String inputSummary, String parentToolCallId) {
			return new DelegationPart(id, timestamp, fromAgent, toAgent, inputSummary, parentToolCallId,
				new CopyOnWriteArrayList<>(), null, null, 0, 0, null, null);
		}

		/** This delegation, done. */
		public DelegationPart completed(String summary, String runId, long duration, int turns, TokenUsage usage,
				StopReason reason) {
			return new DelegationPart(id, timestamp, fromAgent, toAgent, inputSummary, parentToolCallId, childParts,
				summary, runId, duration, turns, usage, reason);
		}
	}

	/** The states of a subagent. */
	enum SubagentStatus {
		/** Waiting for a free slot. */
		QUEUED,
		/** Running. */
		RUNNING,
		/** Done. */
		DONE,
		/** Stopped at one of its limits. */
		LIMIT,
		/** Failed. */
		FAILED,
		/** Cancelled. */
		CANCELLED;
	}

	/**
	 * A subagent that runs in the background of the lead.
	 */
	record SubagentPart(String id, Instant timestamp, String subagentId, String agentName, String task,
			String parentToolCallId, String childRunId, SubagentStatus status, String summary) implements Part {

		/** This subagent, running. */
		public SubagentPart running() {
			return new SubagentPart(id, timestamp, subagentId, agentName, task, parentToolCallId, childRunId,
				SubagentStatus.RUNNING, summary);
		}

		/** This subagent, ended. */
		public SubagentPart ended(SubagentStatus newStatus, String newSummary, String newChildRunId) {
			return new SubagentPart(id, timestamp, subagentId, agentName, task, parentToolCallId, newChildRunId,
				newStatus, newSummary);
		}
	}
}
