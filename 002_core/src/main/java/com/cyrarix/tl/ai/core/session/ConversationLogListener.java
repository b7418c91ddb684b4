package com.cyrarix.tl.ai.core.session;

import com.cyrarix.basic.StringServices;
import com.cyrarix.tl.ai.core.agent.AgentResult;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalOutcome;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobRegistry;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentNews;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentResult;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * AgentEventListener implementation that builds a {@link ConversationLog}
 * from the agent event stream.
 *
 * <p>Maps {@link AgentEvent} types to {@link Part} types and manages
 * streaming buffers for text and thinking deltas. No-op events
 * ({@link AgentEvent.TurnStarted}, {@link AgentEvent.ToolCallResultTruncated})
 * are silently ignored.</p>
 */
public class ConversationLogListener implements AgentEventListener {

	private final ConversationLog _log;

	/**
	 * The listener bound to the run in progress on the calling thread, as resolved by
	 * {@link ConversationLogListenerBinding}.
	 *
	 * @return the current run's listener, or {@code null} when none is bound
	 */
	public static ConversationLogListener current() {
		return ConversationLogListenerBinding.getListener();
	}

	private final Object _buffers = new Object();
	private final StringBuilder _textBuffer = new StringBuilder();
	private final StringBuilder _thinkingBuffer = new StringBuilder();

	/**
	 * Cumulative count of assistant text characters received as {@link AgentEvent.TextDelta}
	 * events. It is not reset by buffer flushes. Guarded by {@link #_buffers}.
	 */
	private long _streamedChars;

	/** Active delegation parts keyed by delegation ID (for child event routing). */
	private final Map<String, Part.DelegationPart> _activeDelegations = new ConcurrentHashMap<>();

	/**
	 * Subagent parts keyed by subagent ID, each carrying the location of its part in
	 * the lead's log — the turn that holds it plus the part's {@link Part#id()} — so the
	 * part can be patched when its status changes.
	 * Cleared when the subagent completes, fails, or is cancelled.
	 */
	private final Map<String, SubagentPlace> _runningSubagents = new ConcurrentHashMap<>();

	/**
	 * Subagent ids started as queued that have not yet been reported as running.
	 * Removed by {@link #recordSubagentRunning} or when the subagent ends.
	 */
	private final Set<String> _queuedSubagents = ConcurrentHashMap.newKeySet();

	/**
	 * Ids of tool calls that were running when the open transaction began or that
	 * started while it was open; {@code null} while no transaction is open.
	 *
	 * <p>On {@link AgentEvent.TransactionRolledBack} the completed write calls among
	 * them are marked as rolled back.</p>
	 */
	private volatile Set<String> _openTransactionCalls;

	/** Optional parent listener for delegation event forwarding. */
	private volatile AgentEventListener _parentListener;

	/** Maximum characters of final text stored in subagent parts. */
	private static final int SUBAGENT_SUMMARY_CHARS = 200;

	/** Where a running subagent's part lives in the lead's log. */
	private record SubagentPlace(Turn turn, String partId, AgentExecution leadExecution) {
		// Pure carrier.
	}

	/**
	 * Creates a listener writing to the given conversation log.
	 *
	 * @param log
	 *        the conversation log to populate
	 */
	public ConversationLogListener(ConversationLog log) {
		_log = log;
	}

	/**
	 * The conversation log this listener writes.
	 */
	public ConversationLog log() {
		return _log;
	}

	/**
	 * Sets the parent listener to which delegation events are forwarded.
	 * When set, child agent events within a delegation (text deltas, tool calls, etc.)
	 * are wrapped in {@link AgentEvent.DelegatedEvent} and forwarded to this listener.
	 *
	 * @param parentListener
	 *        the parent listener to forward child events to
	 */
	public void setParentListener(AgentEventListener parentListener) {
		_parentListener = parentListener;
	}

	@Override
	public void onEvent(AgentEvent event) {
		if (event instanceof AgentEvent.RunStarted e) {
			handleRunStarted(e);
		} else if (event instanceof AgentEvent.RunCompleted e) {
			handleRunCompleted(e);
		} else if (event instanceof AgentEvent.LeadMessageDelivered e) {
			recordInboxMessage(Part.SystemEventType.LEAD_MESSAGE, e.text());
		} else if (event instanceof AgentEvent.FinalTurnRequested e) {
			recordContinuationRequested(e.text());
		} else if (event instanceof AgentEvent.UserMessageDelivered e) {
			recordInboxMessage(Part.SystemEventType.USER_MESSAGE, e.text());
		} else if (event instanceof AgentEvent.LeadWoken e) {
			recordLeadWoken(e);
		} else if (event instanceof AgentEvent.TurnStarted) {
			// No-op
		} else if (event instanceof AgentEvent.ContextComposition e) {
			handleContextComposition(e);
		} else if (event instanceof AgentEvent.TurnCompleted e) {
			handleTurnCompleted(e);
		} else if (event instanceof AgentEvent.TextDelta e) {
			synchronized (_buffers) {
				_textBuffer.append(e.text());
				// Counts characters as they arrive and is never reduced by a flush. Readers can
				// compare this count with the pending buffer length to tell how much text has
				// already been moved into parts.
				_streamedChars += e.text().length();
			}
		} else if (event instanceof AgentEvent.ThinkingDelta e) {
			synchronized (_buffers) {
				_thinkingBuffer.append(e.text());
			}
		} else if (event instanceof AgentEvent.TurnContextComposed e) {
			handleTurnContextComposed(e);
		} else if (event instanceof AgentEvent.ToolCallStarted e) {
			handleToolCallStarted(e);
		} else if (event instanceof AgentEvent.ToolCallCompleted e) {
			handleToolCallCompleted(e);
		} else if (event instanceof AgentEvent.ToolCallFailed e) {
			handleToolCallFailed(e);
		} else if (event instanceof AgentEvent.ToolCallDenied e) {
			handleToolCallDenied(e);
		} else if (event instanceof AgentEvent.ToolCallResultTruncated) {
			// No-op
		} else if (event instanceof AgentEvent.ApprovalRequired e) {
			handleApprovalRequired(e);
		} else if (event instanceof AgentEvent.ApprovalResolved e) {
			handleApprovalResolved(e);
		} else if (event instanceof AgentEvent.CompactionStarted e) {
			handleCompactionStarted(e);
		} else if (event instanceof AgentEvent.CompactionCompleted e) {
			handleCompactionCompleted(e);
		} else if (event instanceof AgentEvent.ProviderError e) {
			handleProviderError(e);
		} else if (event instanceof AgentEvent.ModelSwitched e) {
			handleModelSwitched(e);
		} else if (event instanceof AgentEvent.TransactionBegan e) {
			handleTransactionBegan(e);
		} else if (event instanceof AgentEvent.TransactionCommitted e) {
			handleTransactionCommitted(e);
		} else if (event instanceof AgentEvent.TransactionRolledBack e) {
			handleTransactionRolledBack(e);
		}
	}

	// =====================================================================
	// Run lifecycle
	// =====================================================================

	private void handleRunStarted(AgentEvent.RunStarted e) {
		// A turn already opened, for example by the user message, is reused, so one run does not
		// create a second turn.
		Turn turn = _log.currentTurn();
		if (turn == null) {
			turn = _log.startTurn();
		}
		turn.setModel(e.model());
		// Attribute the run to the provider the provider service resolves for the model.
		turn.setProvider(resolveProviderId(e.model()));
	}

	/**
	 * Resolves the known provider id for a model, or {@code null} when the provider
	 * service is not active or the lookup fails.
	 */
	private static String resolveProviderId(String model) {
		// Checked first so that an inactive service yields null instead of a lookup on an
		// unstarted module.
		if (!LLMProviderService.Module.INSTANCE.isActive()) {
			return null;
		}
		try {
			return LLMProviderService.getInstance().getProviderId(model);
		} catch (RuntimeException ex) {
			// Best-effort attribution: a broken provider configuration must not abort
			// the listener.
			return null;
		}
	}

	private void handleRunCompleted(AgentEvent.RunCompleted e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			flushTextBuffer(turn);
			flushThinkingBuffer(turn);
			// Note a user abort directly on this turn.
			if (e.reason() == StopReason.ABORTED) {
				// Added after the flushes, so the cancellation notice appears after any text
				// streamed before the abort.
				turn.addAssistantPart(new Part.SystemPart(UUID.randomUUID().toString(),
					e.timestamp(), Part.SystemEventType.CANCELLED, "User cancelled processing"));
			}
		}
		// Called even when there is no current turn.
		_log.completeTurn();
	}

	// =====================================================================
	// Turn lifecycle
	// =====================================================================

	private void handleTurnContextComposed(AgentEvent.TurnContextComposed e) {
		Turn turn = _log.currentTurn();
		// The first composed context wins. Later events in the same turn do not replace it.
		if (turn != null && turn.turnContext() == null) {
			turn.setTurnContext(e.turnContext());
		}
	}

	private void handleContextComposition(AgentEvent.ContextComposition e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			turn.setContextComposition(e);
		}
	}

	private void handleTurnCompleted(AgentEvent.TurnCompleted e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			flushTextBuffer(turn);
			flushThinkingBuffer(turn);
			turn.addUsage(e.turnUsage());
			backfillContinuityTokens(turn, e.contentParts());
		}
	}

	/**
	 * Enriches ThinkingParts with continuity tokens from the turn's final ContentParts.
	 *
	 * <p>Streamed {@link AgentEvent.ThinkingDelta} events contain only reasoning text.
	 * The continuity token arrives via the response and is carried in
	 * {@link AgentEvent.TurnCompleted#contentParts()}.
	 * <p>
	 * Matches the contents with the turn's latest ThinkingParts, in order, and replaces a
	 * ThinkingPart whenever the matching content carries a token.
	 * </p>
	 *
	 * @param turn
	 *        the turn whose thinking parts to enrich; must not be {@code null}
	 * @param contentParts
	 *        the final content parts from the turn completion event; must not be
	 *        {@code null}
	 */
	private void backfillContinuityTokens(Turn turn, List<ContentPart> contentParts) {
		List<ThinkingContent> thinkingContents = contentParts.stream()
			.filter(ThinkingContent.class::isInstance)
			.map(ThinkingContent.class::cast)
			.toList();
		if (thinkingContents.isEmpty()) {
			return;
		}
		List<Part.ThinkingPart> thinkingParts = turn.assistantParts().stream()
			.filter(Part.ThinkingPart.class::isInstance)
			.map(Part.ThinkingPart.class::cast)
			.toList();
		// Thinking contents are paired with the latest thinking parts of the turn, which belong to
		// the response that just completed. With 3 parts and 2 contents, only the last two parts
		// are patched. Extra items on either side are ignored.
		int count = Math.min(thinkingParts.size(), thinkingContents.size());
		int partOffset = thinkingParts.size() - count;
		for (int i = 0; i < count; i++) {
			ThinkingContent content = thinkingContents.get(i);
			String token = content.continuityToken();
			// A content without a token leaves the matching part untouched, so an earlier token is
			// not overwritten with null.
			if (token != null) {
				Part.ThinkingPart old = thinkingParts.get(partOffset + i);
				turn.updatePart(old.id(),
					new Part.ThinkingPart(old.id(), old.timestamp(), old.text(),
						token, content.provider()));
			}
		}
	}

	// =====================================================================
	// Tool calls
	// =====================================================================

	private void handleToolCallStarted(AgentEvent.ToolCallStarted e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			// Flush any buffered text so that text before this tool call
			// is in the log as a separate TextPart, preserving correct
			// rendering order (same pattern as handleApprovalRequired).
			flushTextBuffer(turn);
			flushThinkingBuffer(turn);
			Part.ToolCallPart part = Part.ToolCallPart.started(
				e.toolCallId(), e.timestamp(), e.toolName(), e.argsJson(), e.mode());
			turn.addAssistantPart(part);
			// While a transaction is open, remember this call so it can be marked
			// rolled back if the transaction rolls back (see _openTransactionCalls).
			Set<String> open = _openTransactionCalls;
			if (open != null) {
				open.add(e.toolCallId());
			}
		}
	}

	private void handleToolCallCompleted(AgentEvent.ToolCallCompleted e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			// Only an existing tool-call part is patched. A completion for an id never started in
			// the current turn is dropped.
			Part existing = turn.findPart(e.toolCallId());
			if (existing instanceof Part.ToolCallPart tc) {
				turn.updatePart(e.toolCallId(),
					tc.completed(e.result(), e.duration()));
			}
		}
	}

	private void handleToolCallFailed(AgentEvent.ToolCallFailed e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			Part existing = turn.findPart(e.toolCallId());
			if (existing instanceof Part.ToolCallPart tc) {
				turn.updatePart(e.toolCallId(),
					tc.failed(e.errorMessage(), e.duration()));
			}
		}
	}

	private void handleToolCallDenied(AgentEvent.ToolCallDenied e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			flushTextBuffer(turn);
			flushThinkingBuffer(turn);
			Part.ToolCallPart denied = Part.ToolCallPart.denied(
				e.toolCallId(), e.timestamp(), e.toolName(), "", null, e.reason());
			turn.addAssistantPart(denied);
		}
	}

	// =====================================================================
	// Approval lifecycle
	// =====================================================================

	private void handleApprovalRequired(AgentEvent.ApprovalRequired e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			flushTextBuffer(turn);
			flushThinkingBuffer(turn);
			Part.ApprovalPart part = Part.ApprovalPart.pending(
				e.approvalRequestId(), e.timestamp(), e.toolCallId(),
				e.toolName(), e.argsJson(), e.displayReason(), e.toolMode());
			turn.addAssistantPart(part);
		}
	}

	private void handleApprovalResolved(AgentEvent.ApprovalResolved e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			Part existing = turn.findPart(e.approvalRequestId());
			if (existing instanceof Part.ApprovalPart ap) {
				Part.ApprovalDecision decision = mapOutcome(e.outcome());
				// The resolution time is taken here, not from the event, and no user comment is
				// recorded on this path.
				turn.updatePart(ap.id(),
					ap.resolve(decision, null, Instant.now()));
			}
		}
	}

	// =====================================================================
	// Compaction lifecycle
	// =====================================================================

	private void handleCompactionStarted(AgentEvent.CompactionStarted e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			flushTextBuffer(turn);
			flushThinkingBuffer(turn);
			turn.addAssistantPart(Part.CompactionPart.started(
				UUID.randomUUID().toString(), e.timestamp(), e.tokensBefore(), e.trigger()));
		}
	}

	private void handleCompactionCompleted(AgentEvent.CompactionCompleted e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			// Find the most recent CompactionPart and complete it with the sidecar
			List<Part> parts = turn.assistantParts();
			// Scans backwards so that the latest started compaction is completed, leaving earlier
			// completed ones alone.
			for (int i = parts.size() - 1; i >= 0; i--) {
				Part p = parts.get(i);
				if (p instanceof Part.CompactionPart cp) {
					turn.updatePart(cp.id(),
						cp.completed(e.result().tokensAfter(),
							sidecarFor(cp.id(), e.result().replacementMessages())));
					return;
				}
			}
		}
	}

	/**
	 * The sidecar for a compaction part: the replayed history before the part in this
	 * log together with the replacement messages.
	 */
	private CompactionSidecar sidecarFor(String compactionPartId, List<Message> replacement) {
		return CompactionSidecar.of(
			ConversationLogReplay.replayedHistoryBefore(_log, compactionPartId), replacement);
	}

	// =====================================================================
	// System events
	// =====================================================================

	private void handleProviderError(AgentEvent.ProviderError e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			turn.addAssistantPart(new Part.ErrorPart(
				UUID.randomUUID().toString(), e.timestamp(), e.kind(), e.message()));
		}
	}

	private void handleModelSwitched(AgentEvent.ModelSwitched e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			turn.addAssistantPart(new Part.SystemPart(
				UUID.randomUUID().toString(), e.timestamp(),
				Part.SystemEventType.MODEL_CHANGED,
				e.fromModel() + " -> " + e.toModel() + ": " + e.reason()));
		}
	}

	// =====================================================================
	// Transaction scope
	// =====================================================================

	private void handleTransactionBegan(AgentEvent.TransactionBegan e) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			// Tool calls still running at begin may complete inside the transaction,
			// so they are tracked as well.
			Set<String> open = ConcurrentHashMap.newKeySet();
			for (Part part : turn.assistantParts()) {
				if (part instanceof Part.ToolCallPart tc
					&& tc.status() == Part.ToolCallStatus.RUNNING) {
					open.add(tc.id());
				}
			}
			// Published before the BEGAN part is added, so tool calls starting from here on are
			// tracked.
			_openTransactionCalls = open;
			turn.addAssistantPart(new Part.TransactionPart(
				UUID.randomUUID().toString(), e.timestamp(),
				Part.TransactionType.BEGAN, -1L, null));
		}
	}

	private void handleTransactionCommitted(AgentEvent.TransactionCommitted e) {
		// Committing ends tracking. Calls that complete afterwards are never retracted by a later
		// rollback.
		_openTransactionCalls = null;
		Turn turn = _log.currentTurn();
		if (turn != null) {
			turn.addAssistantPart(new Part.TransactionPart(
				UUID.randomUUID().toString(), e.timestamp(),
				Part.TransactionType.COMMITTED, e.revisionNumber(), null));
		}
	}

	private void handleTransactionRolledBack(AgentEvent.TransactionRolledBack e) {
		// The set is read before the field is cleared. The retraction below therefore still sees
		// the calls tracked during the transaction, and later tool calls are not tracked any more.
		Set<String> open = _openTransactionCalls;
		_openTransactionCalls = null;
		Turn turn = _log.currentTurn();
		if (turn != null) {
			// The transaction's writes were discarded, so completed write calls tracked
			// during it must not be presented as done.
			retractCompletedWrites(turn, open, e.reason());
			turn.addAssistantPart(new Part.TransactionPart(
				UUID.randomUUID().toString(), e.timestamp(),
				Part.TransactionType.ROLLED_BACK, -1L, e.reason()));
		}
	}

	/**
	 * Marks every completed write {@link Part.ToolCallPart} on the turn whose id is among
	 * {@code openCalls} as rolled back.
	 *
	 * <p>Calls that are not {@link Part.ToolCallStatus#COMPLETED} are left unchanged.
	 * Calls with a mode that does not write application state are skipped; calls
	 * without a mode are treated as writes.</p>
	 */
	private static void retractCompletedWrites(Turn turn, Set<String> openCalls, String reason) {
		// Null means no transaction was open. Empty means nothing ran during it. In both cases no
		// part changes.
		if (openCalls == null || openCalls.isEmpty()) {
			return;
		}
		// Matches are collected first and updated afterwards, so the turn's part list is not
		// modified while it is being iterated.
		List<Part.ToolCallPart> retracted = new ArrayList<>();
		for (Part part : turn.assistantParts()) {
			if (part instanceof Part.ToolCallPart tc
				&& tc.status() == Part.ToolCallStatus.COMPLETED
				&& openCalls.contains(tc.id())
				&& (tc.mode() == null || tc.mode().writesApplicationState())) {
				retracted.add(tc);
			}
		}
		for (Part.ToolCallPart tc : retracted) {
			turn.updatePart(tc.id(), tc.rolledBack(reason));
		}
	}

	// =====================================================================
	// Interaction (ask_user) lifecycle
	// =====================================================================

	/**
	 * Records that an interaction (e.g. ask_user) has started.
	 *
	 * <p>The returned part ID can be used to resolve the part
	 * later (via {@link #resolveInteraction}).</p>
	 *
	 * @param interactionType the interaction type (e.g. "ask_user")
	 * @param question the question or prompt shown to the user
	 * @param header optional heading
	 * @param options predefined selectable options
	 * @param multiSelect whether multiple options may be selected
	 * @return the part ID, or null if no current turn is active
	 */
	public String recordInteractionStarted(
			String interactionType, String question, String header,
			List<String> options, boolean multiSelect) {
		Turn turn = _log.currentTurn();
		if (turn == null) {
			return null;
		}
		// Eight characters of a random UUID prefix keep the id short. These ids are distinct from
		// tool-call and approval ids by their prefix.
		String id = "interaction-" + UUID.randomUUID().toString().substring(0, 8);
		Part.InteractionPart part = Part.InteractionPart.pending(
			id, Instant.now(), interactionType, question, header, options, multiSelect);
		turn.addAssistantPart(part);
		return id;
	}

	/**
	 * Resolves an interaction with the user's response.
	 *
	 * @param partId       the part ID returned by {@link #recordInteractionStarted}
	 * @param userResponse the user's input text
	 */
	public void resolveInteraction(String partId, String userResponse) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			Part existing = turn.findPart(partId);
			if (existing instanceof Part.InteractionPart ip) {
				turn.updatePart(partId, ip.resolve(userResponse, Instant.now()));
			}
		}
	}

	// =====================================================================
	// Approval resolution (user-driven)
	// =====================================================================

	/**
	 * Resolves an approval request directly with the user's decision.
	 *
	 * <p>This is the user-facing counterpart of {@link #handleApprovalResolved}. It
	 * updates the existing Part in the current turn.</p>
	 *
	 * @param approvalRequestId the original approval request ID
	 * @param decision          the user's decision
	 * @param userComment       optional feedback text, or {@code null}
	 */
	public void resolveApproval(String approvalRequestId,
			Part.ApprovalDecision decision, String userComment) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			Part existing = turn.findPart(approvalRequestId);
			if (existing instanceof Part.ApprovalPart ap) {
				turn.updatePart(ap.id(),
					ap.resolve(decision, userComment, Instant.now()));
			}
		}
	}

	/**
	 * Records the status report of background subagents delivered to the lead.
	 *
	 * @param text
	 *        the rendered report block
	 */
	public void recordSubagentResultsDelivered(String text) {
		Turn turn = _log.currentTurn();
		if (turn == null) {
			return;
		}
		flushTextBuffer(turn);
		flushThinkingBuffer(turn);
		turn.addAssistantPart(new Part.SystemPart(UUID.randomUUID().toString(), Instant.now(),
			Part.SystemEventType.SUBAGENT_RESULT, text));
	}

	/**
	 * Persists a message that reached the lead — from a subagent or from the
	 * user — as a system part of the current turn.
	 */
	private void recordInboxMessage(Part.SystemEventType type, String text) {
		Turn turn = _log.currentTurn();
		if (turn == null) {
			return;
		}
		flushTextBuffer(turn);
		flushThinkingBuffer(turn);
		turn.addAssistantPart(new Part.SystemPart(UUID.randomUUID().toString(), Instant.now(), type, text));
	}

	/**
	 * Persists the news that woke the lead, as JSON, when there is any.
	 */
	private void recordLeadWoken(AgentEvent.LeadWoken e) {
		Turn turn = _log.currentTurn();
		// Nothing is recorded when the news is empty.
		if (turn != null && !e.news().isEmpty()) {
			turn.addAssistantPart(new Part.SystemPart(UUID.randomUUID().toString(), Instant.now(),
				Part.SystemEventType.LEAD_WOKEN, SubagentNews.toJson(e.news())));
		}
	}

	/**
	 * Persists a continuation request triggered by a final-turn request.
	 */
	public void recordContinuationRequested(String text) {
		Turn turn = _log.currentTurn();
		if (turn == null) {
			return;
		}
		flushTextBuffer(turn);
		flushThinkingBuffer(turn);
		turn.addAssistantPart(new Part.SystemPart(UUID.randomUUID().toString(), Instant.now(),
			Part.SystemEventType.CONTINUATION_REQUESTED, text));
	}

	// =====================================================================
	// Delegation lifecycle
	// =====================================================================

	/**
	 * Records that a delegation to a sub-agent has started.
	 *
	 * <p>Creates a {@link Part.DelegationPart} in the current turn and registers
	 * it for child event routing via {@link #delegationListener(String, String)}.</p>
	 *
	 * @param fromAgent
	 *        the name of the agent that initiated the delegation
	 * @param toAgent
	 *        the name of the agent being delegated to
	 * @param inputSummary
	 *        a summary of the delegation input
	 * @param parentToolCallId
	 *        the tool call ID of the delegation call, or {@code null}
	 * @return the delegation part ID, or {@code null} if no current turn is active
	 */
	public String recordDelegationStarted(String fromAgent, String toAgent,
			String inputSummary, String parentToolCallId) {
		Turn turn = _log.currentTurn();
		if (turn == null) {
			return null;
		}
		flushTextBuffer(turn);
		flushThinkingBuffer(turn);
		// Registered in the active map only after the part is in the turn, so child listeners
		// never route to a part missing from the log.
		String id = "delegation-" + UUID.randomUUID().toString().substring(0, 8);
		Part.DelegationPart part = Part.DelegationPart.started(
			id, Instant.now(), fromAgent, toAgent, inputSummary, parentToolCallId);
		turn.addAssistantPart(part);
		_activeDelegations.put(id, part);
		return id;
	}

	/**
	 * Creates an {@link AgentEventListener} that records child events in the
	 * child part collection of the specified delegation.
	 *
	 * <p>The returned listener buffers {@link AgentEvent.TextDelta} and
	 * {@link AgentEvent.ThinkingDelta} and records {@link AgentEvent.ToolCallStarted},
	 * {@link AgentEvent.ToolCallCompleted} and {@link AgentEvent.ToolCallFailed} as
	 * child parts. Relevant events are forwarded to the parent listener as
	 * {@link AgentEvent.DelegatedEvent}s.</p>
	 *
	 * @param delegationId
	 *        the delegation ID (from {@link #recordDelegationStarted})
	 * @param delegationToolCallId
	 *        the parent tool call ID the delegation originates from, or {@code null}
	 * @return a listener that records child events in the delegation part
	 */
	public AgentEventListener delegationListener(String delegationId, String delegationToolCallId) {
		return new DelegationForwardingListener(delegationId, delegationToolCallId);
	}

	/**
	 * Resolves a delegation result (success).
	 *
	 * <p>Updates the delegation part with terminal status and sub-agent metrics.
	 * Sub-agent token usage is tracked only on the delegation part, not the
	 * top-level turn.</p>
	 *
	 * @param delegationId
	 *        the delegation ID
	 * @param resultSummary
	 *        the final result summary
	 * @param durationMs
	 *        the execution time
	 * @param agentResult
	 *        the full agent result (for sub-agent metrics)
	 */
	public void resolveDelegation(
			String delegationId,
			String resultSummary,
			long durationMs,
			AgentResult agentResult) {
		resolveDelegation(delegationId, resultSummary, null, durationMs, agentResult);
	}

	/**
	 * Resolves a delegation result, recording the child run ID as a cross-link.
	 *
	 * @param delegationId
	 *        the delegation ID
	 * @param resultSummary
	 *        the final result summary
	 * @param childRunId
	 *        the child run ID, or {@code null}
	 * @param durationMs
	 *        the execution time
	 * @param agentResult
	 *        the full agent result (for sub-agent metrics)
	 */
	public void resolveDelegation(
			String delegationId,
			String resultSummary,
			String childRunId,
			long durationMs,
			AgentResult agentResult) {

		// Removed before the turn is checked, so child events stop even when no turn is active any
		// more.
		_activeDelegations.remove(delegationId);
		Turn turn = _log.currentTurn();
		if (turn != null) {
			Part existing = turn.findPart(delegationId);
			if (existing instanceof Part.DelegationPart dp) {
				turn.updatePart(delegationId,
					dp.completed(resultSummary, childRunId, durationMs,
						agentResult.turnsUsed(),
						agentResult.totalUsage(),
						agentResult.stopReason()));
			}
		}
	}

	// =====================================================================
	// Subagent lifecycle
	// =====================================================================

	/**
	 * Records that a background subagent has started.
	 *
	 * <p>Creates a {@link Part.SubagentPart} with {@link Part.SubagentStatus#RUNNING}
	 * in the current turn and registers it for terminal-state patching via
	 * {@link #recordSubagentCompleted}, {@link #recordSubagentFailed}, or
	 * {@link #recordSubagentCancelled}.</p>
	 *
	 * @param subagentId
	 *        the stable subagent ID
	 * @param targetAgentName
	 *        the agent running in the subagent
	 * @param taskBrief
	 *        the task brief passed to the subagent
	 * @param parentToolCallId
	 *        the tool-call ID of the spawn
	 */
	public void recordSubagentStarted(String subagentId, String targetAgentName,
			String taskBrief, String parentToolCallId) {
		recordSubagentStarted(subagentId, targetAgentName, taskBrief, parentToolCallId, false);
	}

	/**
	 * Records that a subagent run has started, optionally queued.
	 *
	 * <p>A {@code queued} subagent is materialized with {@link Part.SubagentStatus#QUEUED}
	 * and remembered until {@link #recordSubagentRunning} (or its terminal patch)
	 * flips it. A direct run carries {@link Part.SubagentStatus#RUNNING} right away.</p>
	 */
	public void recordSubagentStarted(String subagentId, String targetAgentName,
			String taskBrief, String parentToolCallId, boolean queued) {
		recordSubagentStarted(subagentId, targetAgentName, taskBrief, parentToolCallId, queued, null);
	}

	/**
	 * Records that a subagent run has started, additionally giving the lead
	 * execution whose persisted transcript should be patched when the part changes.
	 *
	 * @param leadExecution
	 *        the lead {@link AgentExecution} that owns the part, or {@code null}
	 *        when only the in-memory log should change
	 */
	public void recordSubagentStarted(String subagentId, String targetAgentName,
			String taskBrief, String parentToolCallId, boolean queued, AgentExecution leadExecution) {
		Turn turn = _log.currentTurn();
		if (turn != null) {
			Part.SubagentPart part = new Part.SubagentPart(
				UUID.randomUUID().toString(), Instant.now(),
				subagentId, targetAgentName, taskBrief, StringServices.nonNull(parentToolCallId),
				null, queued ? Part.SubagentStatus.QUEUED : Part.SubagentStatus.RUNNING, null);
			turn.addAssistantPart(part);
			// A subagent is registered for later patching only when its part was actually added to
			// a turn.
			_runningSubagents.put(subagentId, new SubagentPlace(turn, part.id(), leadExecution));
		}
		// Queued ids are remembered even without a turn, so recordSubagentRunning still emits its
		// event for them.
		if (queued) {
			_queuedSubagents.add(subagentId);
		}
		// Forwarded even when no turn is active.
		AgentEventListener parent = _parentListener;
		if (parent != null) {
			// Lifecycle events emitted here carry an empty run id and turn 0, because they do not
			// come from an agent run's event stream.
			parent.onEvent(new AgentEvent.SubagentStarted("", 0, Instant.now(), subagentId,
				targetAgentName, taskBrief, StringServices.nonNull(parentToolCallId), queued));
		}
	}

	/**
	 * Records that a queued subagent started running: flips the
	 * {@link Part.SubagentStatus#QUEUED} part to {@link Part.SubagentStatus#RUNNING}
	 * and emits {@link AgentEvent.SubagentRunning}.
	 *
	 * @param subagentId
	 *        the subagent ID
	 */
	public void recordSubagentRunning(String subagentId) {
		// Only a subagent still registered as queued is flipped. A direct run, a repeated call, or
		// a subagent already ended returns here without emitting an event.
		if (!_queuedSubagents.remove(subagentId)) {
			return;
		}
		String parentToolCallId = "";
		SubagentPlace place = _runningSubagents.get(subagentId);
		if (place != null && place.turn().findPart(place.partId()) instanceof Part.SubagentPart part) {
			parentToolCallId = StringServices.nonNull(part.parentToolCallId());
			// The status is checked again so that a part already patched to another status is not
			// overwritten with RUNNING.
			if (part.status() == Part.SubagentStatus.QUEUED) {
				replaceSubagentPart(place, part.running());
			}
		}
		AgentEventListener parent = _parentListener;
		if (parent != null) {
			parent.onEvent(new AgentEvent.SubagentRunning("", 0, Instant.now(), subagentId,
				parentToolCallId));
		}
	}

	/**
	 * The highest subagent number recorded anywhere in this log, so numbering can
	 * continue when an existing conversation is resumed.
	 */
	public int highestSubagentNumber() {
		int highest = 0;
		for (Turn turn : _log.turns()) {
			for (Part part : turn.assistantParts()) {
				if (part instanceof Part.SubagentPart subagent) {
					// Takes the maximum over every turn, not only the current one. A log with no
					// subagent parts yields 0.
					highest = Math.max(highest, SubagentJobRegistry.numberOf(subagent.subagentId()));
				}
			}
		}
		return highest;
	}

	/**
	 * Records that a subagent completed and patches the log part to a terminal status:
	 * {@link Part.SubagentStatus#LIMIT} when it stopped at a limit,
	 * {@link Part.SubagentStatus#DONE} otherwise. A {@code null} result counts as DONE.
	 *
	 * @param subagentId
	 *        the subagent ID
	 * @param result
	 *        the final result, or {@code null}
	 * @param childRunId
	 *        the child run's ID, or {@code null}
	 */
	public void recordSubagentCompleted(String subagentId, SubagentResult result, String childRunId) {
		boolean atLimit = result != null && result.stoppedAtLimit();
		String parentToolCallId = endSubagent(subagentId,
			atLimit ? Part.SubagentStatus.LIMIT : Part.SubagentStatus.DONE,
			result == null ? null : result.finalText(), childRunId);
		AgentEventListener parent = _parentListener;
		if (parent != null) {
			parent.onEvent(new AgentEvent.SubagentCompleted("", 0, Instant.now(), subagentId,
				result, parentToolCallId, StringServices.nonNull(childRunId)));
		}
	}

	/**
	 * Records that a subagent failed and patches the log part to
	 * {@link Part.SubagentStatus#FAILED}.
	 *
	 * @param subagentId
	 *        the subagent ID
	 * @param errorSummary
	 *        the error message, or {@code null}
	 * @param childRunId
	 *        the child run's ID, or {@code null}
	 */
	public void recordSubagentFailed(String subagentId, String errorSummary, String childRunId) {
		String parentToolCallId = endSubagent(subagentId, Part.SubagentStatus.FAILED, errorSummary,
			childRunId);
		AgentEventListener parent = _parentListener;
		if (parent != null) {
			parent.onEvent(new AgentEvent.SubagentFailed("", 0, Instant.now(), subagentId,
				errorSummary, parentToolCallId, StringServices.nonNull(childRunId)));
		}
	}

	/**
	 * Records that a subagent was cancelled and patches the log part to
	 * {@link Part.SubagentStatus#CANCELLED}.
	 *
	 * @param subagentId
	 *        the subagent ID
	 * @param childRunId
	 *        the child run's ID, or {@code null}
	 */
	public void recordSubagentCancelled(String subagentId, String childRunId) {
		String parentToolCallId = endSubagent(subagentId, Part.SubagentStatus.CANCELLED, null,
			childRunId);
		AgentEventListener parent = _parentListener;
		if (parent != null) {
			parent.onEvent(new AgentEvent.SubagentCancelled("", 0, Instant.now(), subagentId,
				parentToolCallId, StringServices.nonNull(childRunId)));
		}
	}

	/**
	 * Patches the running subagent part to its terminal state and forgets it.
	 *
	 * @return the parent tool-call ID recorded on the part, or the empty string
	 *         when the part is unknown
	 */
	private String endSubagent(String subagentId, Part.SubagentStatus status, String summary,
			String childRunId) {
		// A subagent that ends while still queued is also removed from the queued set. Otherwise a
		// late running notice could emit an event for a finished run.
		_queuedSubagents.remove(subagentId);
		SubagentPlace place = _runningSubagents.remove(subagentId);
		// Unknown when no turn was active at start or when the subagent already ended. In that
		// case the caller still forwards the terminal event, with an empty parent tool-call id.
		if (place == null) {
			return "";
		}
		if (place.turn().findPart(place.partId()) instanceof Part.SubagentPart part) {
			// Summaries longer than the limit are cut and marked. A 250-char text becomes its
			// first 200 chars plus "...", 203 in total. Null and short summaries pass unchanged.
			String shortSummary = summary != null && summary.length() > SUBAGENT_SUMMARY_CHARS
				? summary.substring(0, SUBAGENT_SUMMARY_CHARS) + "..."
				: summary;
			replaceSubagentPart(place, part.ended(status, shortSummary, childRunId));
			return StringServices.nonNull(part.parentToolCallId());
		}
		return "";
	}

	/** Applies a changed subagent part to the live log and, if available, to persistence. */
	private static void replaceSubagentPart(SubagentPlace place, Part.SubagentPart replacement) {
		place.turn().updatePart(place.partId(), replacement);
		// Persistence is patched only when a lead execution was supplied at start and the store
		// module is active. Otherwise only the in-memory turn changes.
		if (place.leadExecution() != null && AgentExecutionStore.Module.INSTANCE.isActive()) {
			AgentExecutionStore.getInstance().replaceTranscriptPart(place.leadExecution(), replacement);
		}
	}

	/**
	 * Creates a listener that forwards every event of a background subagent to the
	 * parent listener as an {@link AgentEvent.DelegatedEvent} tagged with the subagent ID.
	 *
	 * @param subagentId
	 *        the subagent ID to tag on forwarded events
	 * @return a listener for the subagent's run
	 */
	public AgentEventListener subagentListener(String subagentId) {
		return childEvent -> {
			AgentEventListener parent = _parentListener;
			if (parent != null) {
				// Every event from the subagent is forwarded unfiltered. Nothing is written to
				// this log, and nothing is forwarded when no parent listener is set.
				parent.onEvent(new AgentEvent.DelegatedEvent(childEvent.runId(),
					childEvent.turnNumber(), childEvent.timestamp(), subagentId,
					"", childEvent));
			}
		};
	}

	/**
	 * Listener that maps child agent events to the child parts of a
	 * {@link Part.DelegationPart}.
	 *
	 * <p>Child text and thinking deltas are buffered and flushed as Part objects
	 * when the next tool call starts or the run completes. Events are dropped once
	 * the delegation is no longer active.</p>
	 */
	private class DelegationForwardingListener implements AgentEventListener {

		private final String _delegationId;
		private final String _delegationToolCallId;

		/** Buffers child streaming text deltas until the next flush. */
		private final StringBuilder _childTextBuffer = new StringBuilder();

		/** Buffers child thinking deltas until the next flush. */
		private final StringBuilder _childThinkingBuffer = new StringBuilder();

		DelegationForwardingListener(String delegationId, String delegationToolCallId) {
			_delegationId = delegationId;
			_delegationToolCallId = delegationToolCallId;
		}

		@Override
		public void onEvent(AgentEvent event) {
			// The delegation part is looked up on every event, so events after
			// resolveDelegation are dropped.
			Part.DelegationPart dp = _activeDelegations.get(_delegationId);
			if (dp == null) {
				return;
			}
			if (event instanceof AgentEvent.TextDelta text) {
				_childTextBuffer.append(text.text());
				forwardToParent(event);
			} else if (event instanceof AgentEvent.ThinkingDelta thinking) {
				_childThinkingBuffer.append(thinking.text());
				forwardToParent(event);
			} else if (event instanceof AgentEvent.ToolCallStarted toolStarted) {
				flushChildBuffers(dp);
				// Child parts are appended directly to the delegation part's list, not through
				// Turn.updatePart. The delegation part stored in the turn is expected to share
				// this list.
				dp.childParts().add(Part.ToolCallPart.started(
					toolStarted.toolCallId(), toolStarted.timestamp(),
					toolStarted.toolName(), toolStarted.argsJson(), toolStarted.mode()));
				forwardToParent(event);
			} else if (event instanceof AgentEvent.ToolCallCompleted toolCompleted) {
				updateChildPart(dp, toolCompleted.toolCallId(), p -> {
					if (p instanceof Part.ToolCallPart tc) {
						return tc.completed(toolCompleted.result(), toolCompleted.duration());
					}
					// Parts of other kinds with the same id are kept as they are.
					return p;
				});
				forwardToParent(event);
			} else if (event instanceof AgentEvent.ToolCallFailed toolFailed) {
				updateChildPart(dp, toolFailed.toolCallId(), p -> {
					if (p instanceof Part.ToolCallPart tc) {
						return tc.failed(toolFailed.errorMessage(), toolFailed.duration());
					}
					return p;
				});
				forwardToParent(event);
			} else if (event instanceof AgentEvent.ToolCallDenied) {
				forwardToParent(event);
			} else if (event instanceof AgentEvent.ApprovalRequired
					|| event instanceof AgentEvent.ApprovalResolved) {
				forwardToParent(event);
			} else if (event instanceof AgentEvent.RunStarted
					|| event instanceof AgentEvent.TurnStarted
					|| event instanceof AgentEvent.ProviderError
					|| event instanceof AgentEvent.ModelSwitched) {
				forwardToParent(event);
			} else if (event instanceof AgentEvent.RunCompleted) {
				// Child buffers are flushed only at tool-call start and run completion. Text
				// streamed at the end of a child turn stays buffered until then.
				flushChildBuffers(dp);
				forwardToParent(event);
			} else if (event instanceof AgentEvent.TurnCompleted) {
				forwardToParent(event);
			}
		}

		private void forwardToParent(AgentEvent childEvent) {
			AgentEventListener parent = _parentListener;
			if (parent != null) {
				// Empty subagent id: the event belongs to a delegation, not a subagent.
				parent.onEvent(new AgentEvent.DelegatedEvent(childEvent.runId(), childEvent.turnNumber(),
					childEvent.timestamp(), "", _delegationToolCallId, childEvent));
			}
		}

		private void flushChildBuffers(Part.DelegationPart dp) {
			if (_childTextBuffer.length() > 0) {
				dp.childParts().add(new Part.TextPart(
					UUID.randomUUID().toString(), Instant.now(),
					_childTextBuffer.toString()));
				_childTextBuffer.setLength(0);
			}
			if (_childThinkingBuffer.length() > 0) {
				dp.childParts().add(new Part.ThinkingPart(
					UUID.randomUUID().toString(), Instant.now(),
					_childThinkingBuffer.toString(), null));
				_childThinkingBuffer.setLength(0);
			}
		}

		private void updateChildPart(Part.DelegationPart dp, String partId,
				Function<Part, Part> updater) {
			List<Part> parts = dp.childParts();
			// Searches from the end, so the most recent part with a repeated id is the one
			// updated.
			for (int i = parts.size() - 1; i >= 0; i--) {
				if (parts.get(i).id().equals(partId)) {
					parts.set(i, updater.apply(parts.get(i)));
					// Only the first match from the end is replaced.
					break;
				}
			}
		}
	}

	// =====================================================================
	// Buffer flushers
	// =====================================================================

	private void flushTextBuffer(Turn turn) {
		String text;
		// Empty buffers produce no part, so repeated flushes before tool calls, approvals and turn
		// ends add nothing when no text was streamed.
		synchronized (_buffers) {
			if (_textBuffer.length() == 0) {
				return;
			}
			// The buffer is copied and cleared under the monitor, but the part is added outside
			// it. Delta events arriving meanwhile start a fresh buffer and are not lost or
			// duplicated.
			text = _textBuffer.toString();
			_textBuffer.setLength(0);
		}
		turn.addAssistantPart(new Part.TextPart(
			UUID.randomUUID().toString(), Instant.now(), text));
	}

	private void flushThinkingBuffer(Turn turn) {
		String text;
		synchronized (_buffers) {
			if (_thinkingBuffer.length() == 0) {
				return;
			}
			text = _thinkingBuffer.toString();
			_thinkingBuffer.setLength(0);
		}
		turn.addAssistantPart(new Part.ThinkingPart(
			UUID.randomUUID().toString(), Instant.now(), text, null));
	}

	/**
	 * Returns the current contents of the text buffer without triggering a flush.
	 *
	 * @return the buffered text
	 */
	public String bufferedText() {
		return streamedText().pending();
	}

	/**
	 * The still-pending (unflushed) text buffer together with the cumulative count of
	 * streamed text characters, read together under the buffer monitor.
	 *
	 * @param pending
	 *        the buffered, not-yet-flushed assistant text
	 * @param end
	 *        cumulative count of chars received as {@code TextDelta} events
	 */
	public record StreamedText(String pending, long end) {
	}

	/**
	 * Reads the pending text buffer and the streamed character count as one
	 * consistent snapshot (both under the buffer monitor).
	 *
	 * @return the pending text buffer plus the streamed character count
	 */
	public StreamedText streamedText() {
		synchronized (_buffers) {
			// Both values are read under one lock so that pending text and count describe the same
			// moment. Separate reads could see a delta counted but not yet buffered, or the
			// reverse.
			return new StreamedText(_textBuffer.toString(), _streamedChars);
		}
	}

	/**
	 * Cumulative assistant text characters received as {@link AgentEvent.TextDelta}
	 * events (see {@link #streamedText()} for the consistent buffer + count snapshot).
	 *
	 * @return cumulative streamed text chars
	 */
	public long streamedChars() {
		synchronized (_buffers) {
			return _streamedChars;
		}
	}

	// =====================================================================
	// Helpers
	// =====================================================================

	/**
	 * Maps an {@link ApprovalOutcome} to an {@link Part.ApprovalDecision}.
	 *
	 * @param outcome
	 *        the approval outcome
	 * @return the corresponding approval decision
	 */
	private static Part.ApprovalDecision mapOutcome(ApprovalOutcome outcome) {
		return switch (outcome) {
			case APPROVED -> Part.ApprovalDecision.APPROVED;
			case APPROVED_FOR_SESSION -> Part.ApprovalDecision.APPROVED_FOR_SESSION;
			case REJECTED -> Part.ApprovalDecision.DENIED;
			case TIMED_OUT -> Part.ApprovalDecision.TIMED_OUT;
			// Any outcome added later without a mapping fails loudly instead of being recorded as
			// some other decision.
			default -> throw new IllegalArgumentException("Unknown outcome: " + outcome);
		};
	}
}
