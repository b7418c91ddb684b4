package com.cyrarix.tl.ai.core.agent.event;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalOutcome;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentInbox;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentNews;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentResult;
import com.cyrarix.tl.ai.core.cost.Money;
import com.cyrarix.tl.ai.core.memory.CompactionResult;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * What happens during an agent run, as the loop reports it to an {@link AgentEventListener}.
 */
public sealed interface AgentEvent {

	/** The run the event belongs to. */
	String runId();

	/** The turn of the run, 0 outside a turn. */
	int turnNumber();

	/** When the event happened. */
	Instant timestamp();

	/** The run began on the given model. */
	record RunStarted(String runId, int turnNumber, Instant timestamp, String model) implements AgentEvent {
	}

	/** The run ended. */
	record RunCompleted(String runId, int turnNumber, Instant timestamp, StopReason reason, TokenUsage totalUsage,
			Money totalCost) implements AgentEvent {
	}

	/** A turn began. */
	record TurnStarted(String runId, int turnNumber, Instant timestamp) implements AgentEvent {
	}

	/** A turn ended with the given reply. */
	record TurnCompleted(String runId, int turnNumber, Instant timestamp, TokenUsage turnUsage,
			List<ContentPart> contentParts) implements AgentEvent {
	}

	/** A piece of the reply's text. */
	record TextDelta(String runId, int turnNumber, Instant timestamp, String text) implements AgentEvent {
	}

	/** A piece of the model's reasoning. */
	record ThinkingDelta(String runId, int turnNumber, Instant timestamp, String text) implements AgentEvent {
	}

	/** A tool call begins. */
	record ToolCallStarted(String runId, int turnNumber, Instant timestamp, String toolCallId, String toolName,
			String argsJson, ToolMode mode) implements AgentEvent {
	}

	/** A tool call succeeded. */
	record ToolCallCompleted(String runId, int turnNumber, Instant timestamp, String toolCallId, String toolName,
			String result, Duration duration) implements AgentEvent {
	}

	/** A tool call failed. */
	record ToolCallFailed(String runId, int turnNumber, Instant timestamp, String toolCallId, String toolName,
			String errorMessage, Duration duration) implements AgentEvent {
	}

	/** A tool call was not allowed to run. */
	record ToolCallDenied(String runId, int turnNumber, Instant timestamp, String toolCallId, String toolName,
			String reason) implements AgentEvent {
	}

	/** A tool result was cut to the loop's or the tool's limit. */
	record ToolCallResultTruncated(String runId, int turnNumber, Instant timestamp, String toolCallId,
			String toolName, int originalChars, int truncatedChars) implements AgentEvent {
	}

	/** A running tool reports progress. */
	record ToolProgress(String runId, int turnNumber, Instant timestamp, String toolCallId, String toolName,
			String message) implements AgentEvent {
	}

	/** A tool call waits for the user's approval. */
	record ApprovalRequired(String runId, int turnNumber, Instant timestamp, String toolCallId,
			String approvalRequestId, String toolName, String argsJson, String displayReason, ToolMode toolMode,
			Duration timeout) implements AgentEvent {
	}

	/** The user answered an approval request. */
	record ApprovalResolved(String runId, int turnNumber, Instant timestamp, String toolCallId,
			String approvalRequestId, ApprovalOutcome outcome) implements AgentEvent {
	}

	/** The conversation is being compacted. */
	record CompactionStarted(String runId, int turnNumber, Instant timestamp, int tokensBefore, String trigger)
			implements AgentEvent {
	}

	/** The conversation was compacted. */
	record CompactionCompleted(String runId, int turnNumber, Instant timestamp, CompactionResult result)
			implements AgentEvent {
	}

	/** The turn's transaction was opened. */
	record TransactionBegan(String runId, int turnNumber, Instant timestamp) implements AgentEvent {
	}

	/** The turn's transaction was committed; the revision is -1 when there is none. */
	record TransactionCommitted(String runId, int turnNumber, Instant timestamp, long revisionNumber)
			implements AgentEvent {
	}

	/** The turn's transaction was rolled back. */
	record TransactionRolledBack(String runId, int turnNumber, Instant timestamp, String reason)
			implements AgentEvent {
	}

	/** The provider failed. */
	record ProviderError(String runId, int turnNumber, Instant timestamp, String kind, String message)
			implements AgentEvent {
	}

	/** A provider call is tried again after a wait. */
	record RetryScheduled(String runId, int turnNumber, Instant timestamp, String kind, int attempt, long waitMs)
			implements AgentEvent {
	}

	/** The run fell over to another model. */
	record ModelSwitched(String runId, int turnNumber, Instant timestamp, String fromModel, String toModel,
			String reason) implements AgentEvent {
	}

	/** The run was told that this is its last turn. */
	record FinalTurnRequested(String runId, int turnNumber, Instant timestamp, String text) implements AgentEvent {
	}

	/** A message of the lead agent reached the running agent. */
	record LeadMessageDelivered(String runId, int turnNumber, Instant timestamp, String text)
			implements AgentEvent {
	}

	/** A message of the user reached the running agent. */
	record UserMessageDelivered(String runId, int turnNumber, Instant timestamp, String text,
			List<SubagentInbox.Message> messages) implements AgentEvent {
	}

	/** What the request of a turn is made of, in estimated tokens. */
	record ContextComposition(String runId, int turnNumber, Instant timestamp, int systemPromptTokens,
			int toolTokens, int messageTokens, int toolResultTokens, int toolCount, List<String> loadedSkills)
			implements AgentEvent {
	}

	/** The environment block of the system prompt. */
	record EnvironmentComposed(String runId, int turnNumber, Instant timestamp, String environment)
			implements AgentEvent {
	}

	/** The turn context block of the run. */
	record TurnContextComposed(String runId, int turnNumber, Instant timestamp, String turnContext)
			implements AgentEvent {
	}

	/** A subagent was started or queued. */
	record SubagentStarted(String runId, int turnNumber, Instant timestamp, String subagentId,
			String targetAgentName, String taskBrief, String parentToolCallId, boolean queued)
			implements AgentEvent {
	}

	/** A queued subagent began to run. */
	record SubagentRunning(String runId, int turnNumber, Instant timestamp, String subagentId,
			String parentToolCallId) implements AgentEvent {
	}

	/** A subagent finished. */
	record SubagentCompleted(String runId, int turnNumber, Instant timestamp, String subagentId,
			SubagentResult result, String parentToolCallId, String childRunId) implements AgentEvent {
	}

	/** A subagent failed. */
	record SubagentFailed(String runId, int turnNumber, Instant timestamp, String subagentId, String errorSummary,
			String parentToolCallId, String childRunId) implements AgentEvent {
	}

	/** A subagent was cancelled. */
	record SubagentCancelled(String runId, int turnNumber, Instant timestamp, String subagentId,
			String parentToolCallId, String childRunId) implements AgentEvent {
	}

	/** An event of a delegated run, forwarded to the parent's listener. */
	record DelegatedEvent(String runId, int turnNumber, Instant timestamp, String subagentId, String toolCallId,
			AgentEvent event) implements AgentEvent {
	}

	/** The lead agent was woken by news of its subagents. */
	record LeadWoken(String runId, int turnNumber, Instant timestamp, List<SubagentNews> news)
			implements AgentEvent {
	}

}
