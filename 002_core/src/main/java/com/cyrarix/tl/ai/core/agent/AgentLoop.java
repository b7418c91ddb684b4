package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.StringServices;
import com.cyrarix.basic.SubSessionContext;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Revision;
import com.cyrarix.knowledge.service.db2.DBKnowledgeBase;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalOutcome;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalRequest;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalResult;
import com.cyrarix.tl.ai.core.agent.approval.InteractionTimeoutService;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.agent.event.DiagnosticLoggingListener;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentInbox;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentInboxBinding;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJob;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobRegistry;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentNews;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistryBinding;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentResultDelivery;
import com.cyrarix.tl.ai.core.binding.BindingSnapshot;
import com.cyrarix.tl.ai.core.citation.PageArchive;
import com.cyrarix.tl.ai.core.citation.SeenUrls;
import com.cyrarix.tl.ai.core.cost.Money;
import com.cyrarix.tl.ai.core.cost.RunCosts;
import com.cyrarix.tl.ai.core.memory.ByteBasedTokenEstimator;
import com.cyrarix.tl.ai.core.memory.CompactionResult;
import com.cyrarix.tl.ai.core.memory.CompactionStrategy;
import com.cyrarix.tl.ai.core.memory.ConversationMemory;
import com.cyrarix.tl.ai.core.memory.SummarizingStrategy;
import com.cyrarix.tl.ai.core.memory.TokenEstimator;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.observe.RunObservers;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.MessageHistorySanitizer;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;
import com.cyrarix.tl.ai.core.provider.ToolChoice;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;
import com.cyrarix.tl.ai.core.provider.health.ModelAvailability;
import com.cyrarix.tl.ai.core.provider.health.ModelHealthMark;
import com.cyrarix.tl.ai.core.provider.health.ModelOptions;
import com.cyrarix.tl.ai.core.provider.health.ModelTarget;
import com.cyrarix.tl.ai.core.security.PreCommitGuard;
import com.cyrarix.tl.ai.core.session.ConversationLogListener;
import com.cyrarix.tl.ai.core.session.ConversationLogListenerBinding;
import com.cyrarix.tl.ai.core.tools.ToolCatalog;
import com.cyrarix.tl.ai.core.tools.ToolExecutions;
import com.cyrarix.tl.ai.core.tools.ToolRegistry;
import com.cyrarix.tl.ai.core.tools.memory.MemoryConsent;
import com.cyrarix.tl.ai.core.tools.memory.MemoryConsentBinding;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.ProgressReporter;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The core agent loop: call LLM → execute tools → repeat until done.
 *
 * <p>
 * Two execution modes:
 * </p>
 * <ul>
 * <li>{@link #run(ToolContext, AgentEventListener)} — uses internal
 * {@link ConversationMemory} with automatic compaction</li>
 * <li>{@link #run(Conversation, ToolContext, AgentEventListener)} — uses
 * external conversation without compaction</li>
 * </ul>
 *
 * <p>
 * Tool calls within a single turn are partitioned into batches: adjacent
 * concurrency-safe calls run in parallel, all others run one at a time.
 * </p>
 *
 * <h2>Tool Output Truncation</h2>
 * <p>
 * Tool results that exceed the configured maximum character count are
 * automatically truncated with a head + tail strategy: the first half of the
 * maximum characters are kept from the start and the second half from the end,
 * with a marker naming the number of dropped characters inserted between them.
 * </p>
 *
 * <p>
 * Two independent caps govern truncation:
 * </p>
 * <ul>
 * <li><b>Loop cap</b> &mdash; a safety ceiling set via the
 * {@link #_maxResultChars} field (the {@code maxResultChars} constructor argument).
 * Defaults to {@value #DEFAULT_MAX_RESULT_CHARS} characters. Consulted on
 * {@link ToolState.Failed} results, and on {@link ToolState.Completed} results
 * only when the tool does not advertise its own cap.</li>
 * <li><b>Per-tool hint</b> &mdash; a tool can advertise its own cap via
 * {@link ToolState.Completed#truncationHint()}. When present, it overrides the
 * loop cap for that result.</li>
 * </ul>
 *
 * <p>
 * On {@link ToolState.Completed}: both {@code result} text <b>and</b> any
 * {@link ToolState.Completed#content() typed content} parts are truncated to
 * the same budget, each text part independently.
 * </p>
 *
 * <p>
 * On {@link ToolState.Failed}: only the error message text is truncated to the
 * loop cap (Failed carries no typed content). The truncation event fires
 * just as it does for {@code Completed}.
 * </p>
 *
 * <p>
 * Truncation emits a {@link AgentEvent.ToolCallResultTruncated} event with
 * the original and truncated character counts.
 * </p>
 *
 * <h2>Failure Model</h2>
 * <p>
 * This class distinguishes <b>Tool Failure</b> from <b>Agent Failure</b>:
 * </p>
 * <ul>
 * <li><b>Tool Failure</b>: A single tool execution fails (throws an exception,
 * returns an error status). This is converted to a {@link ToolState.Failed}
 * result that is added to the conversation and sent back to the LLM. The LLM
 * can then decide how to handle the failure (retry, try a different approach,
 * etc.). The run continues normally.</li>
 * <li><b>Agent Failure</b>: The infrastructure breaks (LLM provider unreachable,
 * internal error, etc.). This results in a
 * {@link AgentEvent.RunCompleted} with {@link StopReason#ERROR} or a thrown
 * exception.</li>
 * </ul>
 *
 * <h2>Streaming and Tool Calls</h2>
 * <p>
 * When using streaming mode ({@link com.cyrarix.tl.ai.core.provider.LLMProvider#stream(ProviderRequest, StreamHandler)}),
 * {@link com.cyrarix.tl.ai.core.provider.StreamEvent.ToolCallStart} and
 * {@link com.cyrarix.tl.ai.core.provider.StreamEvent.ToolCallDelta} events
 * are <b>NOT</b> forwarded to the {@link AgentEventListener}. Tool calls are
 * reported as structured {@link AgentEvent.ToolCallCompleted} events after
 * execution. During generation the listener receives only
 * {@link AgentEvent.TextDelta} and {@link AgentEvent.ThinkingDelta}.
 * </p>
 *
 * @see AgentEvent.RunCompleted
 * @see StopReason
 * @see ToolState.Failed
 * @see ToolState.Completed#truncationHint()
 * @see AgentEvent.ToolCallResultTruncated
 */
public class AgentLoop {

	/** Default maximum characters for tool call results. */
	public static final int DEFAULT_MAX_RESULT_CHARS = 20_000;

	/**
	 * Both fields are volatile because a fall-over in activate replaces them during a run, and
	 * beginRun puts them back to the constructor values before the next run.
	 */
	private volatile AgentParams _config;
	private volatile LLMProvider _provider;

	/** {@link #_config} and {@link #_provider} as the constructor handed them over. */
	private final AgentParams _configuredParams;
	/**
	 * These constructor values are never replaced, so every run starts on the configured model
	 * even if an earlier run fell over to another one.
	 */
	private final LLMProvider _configuredProvider;

	/** The failover slots of {@link #_config}.{@link AgentParams#model() model}, in order. */
	private volatile List<ModelTarget> _failoverChain = List.of();

	/** The slot of the chain currently tried first and advanced on failure. */
	private volatile int _chainIndex;

	/** The chain slot whose provider and model are active. */
	private volatile int _activeIndex;

	/** The provider name of the active slot; {@code null} before the first fall-over. */
	private volatile String _activeProviderName;

	/** One human readable entry per passed over model during the current run. */
	private final List<String> _skipped = new CopyOnWriteArrayList<>();

	/** Entries of {@link #_skipped} that already reached a fall-over event. */
	private volatile int _announcedSkips;
	/**
	 * Tool lookup, schemas and execution all go through this registry; it is told about every
	 * compaction through historyCompacted.
	 */
	private final ToolRegistry _registry;
	/**
	 * Always positive; the constructors reject zero and negative values so that truncateToBudget
	 * never works with an empty budget.
	 */
	private final int _maxResultChars;
	/**
	 * Null when constructed without memory; run(ToolContext, AgentEventListener) throws in that
	 * case.
	 */
	private final ConversationMemory _memory;

	/** Tools that the user has approved for the entire session. */
	private final Set<String> _sessionApprovedTools = ConcurrentHashMap.newKeySet();

	/** Tool call IDs that were denied during the current turn. Cleared at the start of each turn. */
	private final Set<String> _turnDeniedCallIds = ConcurrentHashMap.newKeySet();

	/** Tool call IDs refused during the current turn, whatever the reason. Cleared each turn. */
	private final Set<String> _turnBlockedCallIds = ConcurrentHashMap.newKeySet();

	/** Whether any tool call of the current turn has run. Cleared at the start of each turn. */
	private volatile boolean _turnCallRan;

	/** Signature of the last tool call (name + args), used for duplicate detection. */
	private String _lastToolCallSignature;

	/** Number of consecutive calls with the same tool signature. */
	private int _lastToolCallRepeats;

	/** Signature of the call before the last one — for detecting A-B-A patterns. */
	private String _secondLastToolCallSignature;

	/** Number of times the current signatures have alternated. */
	private int _alternationRepeats;

	/**
	 * Whether the next provider request belongs to the last turn. When set, that request disables
	 * tools; it is reset after every request.
	 */
	private boolean _finalTurn;

	/** Maximum number of consecutive duplicate tool calls to allow before blocking. */
	private static final int MAX_DUPLICATE_TOOL_CALLS = 2;

	/** Estimator, that the context breakdown is reported with. */
	private static final TokenEstimator CONTEXT_ESTIMATOR = new ByteBasedTokenEstimator();

	/**
	 * The notice with which messages from the lead agent are announced to a running agent.
	 */
	static final String LEAD_MESSAGE_NOTICE =
		"[Message from the lead agent] The agent that started you sends the following while "
			+ "you work. It is not the user. Take it into account for the rest of your task:";

	/**
	 * The notice with which a message the user addresses directly to a running agent is announced
	 * to it.
	 */
	static final String USER_MESSAGE_NOTICE =
		"[Message from the user] The user you are working for writes to you directly while you "
			+ "work. Take it into account for the rest of your task:";

	/**
	 * How often a turn is compacted and sent again after the provider rejected it as too large,
	 * before the attempt is given up as impossible.
	 */
	private static final int MAX_REACTIVE_COMPACT_RETRIES = 2;

	/**
	 * How often an agent is asked to continue when its reply holds no text for the user and no tool
	 * call.
	 */
	private static final int MAX_EMPTY_REPLY_CONTINUATIONS = 1;

	/**
	 * The finish reason with which a provider reports that the reply reached the output limit.
	 */
	private static final String FINISH_MAX_TOKENS = "max_tokens";

	/**
	 * The notice with which an agent is asked to continue when its reply held no text for the user
	 * and no tool call.
	 */
	static final String CONTINUE_NOTICE =
		"[Framework notice] Your last reply contained no text for the user and no tool call, so "
			+ "the user has received no answer yet. Continue the task now: call the tool you need "
			+ "next, or write your answer to the user.";

	/**
	 * The notice with which an agent is asked to continue when its reply reached the output limit
	 * before it held any text or tool call; it asks the model to keep its reasoning short.
	 */
	static final String CONTINUE_NOTICE_OUTPUT_LIMIT =
		"[Framework notice] Your last reply reached the output limit before it contained any text "
			+ "for the user or a tool call, so the user has received no answer yet. Keep your "
			+ "reasoning short and continue the task now: call the tool you need next, or write "
			+ "your answer to the user.";

	/**
	 * The notice with which a run is told in a given turn that it is the last one.
	 */
	static final String FINAL_TURN_NOTICE_TURNS =
		"[Framework notice] This run has reached its limit of %d turns. You cannot call any tool "
			+ "any more. Write your final answer now from what you have: what you found, and what "
			+ "is still open and why. If another agent started you, this answer is your report to "
			+ "it.";

	/**
	 * Creates a new AgentLoop without conversation memory.
	 *
	 * <p>
	 * Uses {@link #run(Conversation, ToolContext, AgentEventListener)} with
	 * an external conversation. No automatic compaction is performed.
	 * Tool results that exceed {@value #DEFAULT_MAX_RESULT_CHARS} characters
	 * are truncated.
	 * </p>
	 *
	 * @param config   The run configuration.
	 * @param provider The LLM provider to call.
	 * @param registry The tool registry with all available tools.
	 */
	public AgentLoop(AgentParams config, LLMProvider provider, ToolRegistry registry) {
		// Delegates with the default cap of 20,000 characters; such a loop has no memory, so only
		// the run methods that take a Conversation can be used.
		this(config, provider, registry, DEFAULT_MAX_RESULT_CHARS);
	}

	/**
	 * Creates a new AgentLoop without conversation memory.
	 *
	 * @param config          The run configuration.
	 * @param provider        The LLM provider to call.
	 * @param registry        The tool registry with all available tools.
	 * @param maxResultChars  Maximum characters for tool call results.
	 * @throws IllegalArgumentException if maxResultChars is not positive
	 */
	public AgentLoop(AgentParams config, LLMProvider provider, ToolRegistry registry, int maxResultChars) {
		_config = Objects.requireNonNull(config, "Config must not be null.");
		_provider = Objects.requireNonNull(provider, "Provider must not be null.");
		_configuredParams = _config;
		_configuredProvider = _provider;
		_registry = Objects.requireNonNull(registry, "Registry must not be null.");
		// A cap of zero or less is rejected here, before the loop can ever try to truncate a
		// result to it.
		if (maxResultChars <= 0) {
			throw new IllegalArgumentException("maxResultChars must be positive.");
		}
		_maxResultChars = maxResultChars;
		// Without memory, runs either go uncompacted or get a per-run memory built from a strategy
		// passed to run.
		_memory = null;
	}

	/**
	 * Creates a new AgentLoop with internal conversation memory.
	 *
	 * <p>
	 * Uses {@link #run(ToolContext, AgentEventListener)} with
	 * automatic compaction when the context window limit is reached.
	 * Tool results that exceed {@value #DEFAULT_MAX_RESULT_CHARS} characters
	 * are truncated.
	 * </p>
	 *
	 * @param config   The run configuration.
	 * @param provider The LLM provider to call.
	 * @param registry The tool registry with all available tools.
	 * @param memory   The conversation memory with compaction.
	 */
	public AgentLoop(AgentParams config, LLMProvider provider, ToolRegistry registry, ConversationMemory memory) {
		this(config, provider, registry, memory, DEFAULT_MAX_RESULT_CHARS);
	}

	/**
	 * Creates a new AgentLoop with internal conversation memory.
	 *
	 * @param config          The run configuration.
	 * @param provider        The LLM provider to call.
	 * @param registry        The tool registry with all available tools.
	 * @param memory          The conversation memory with compaction.
	 * @param maxResultChars  Maximum characters for tool call results.
	 * @throws IllegalArgumentException if maxResultChars is not positive
	 */
	public AgentLoop(
			AgentParams config,
			LLMProvider provider,
			ToolRegistry registry,
			ConversationMemory memory,
			int maxResultChars) {
		_config = Objects.requireNonNull(config, "Config must not be null.");
		_provider = Objects.requireNonNull(provider, "Provider must not be null.");
		_configuredParams = _config;
		_configuredProvider = _provider;
		_registry = Objects.requireNonNull(registry, "Registry must not be null.");
		// Memory is mandatory in this constructor, unlike the variant above, which leaves it null.
		_memory = Objects.requireNonNull(memory, "Memory must not be null.");
		if (maxResultChars <= 0) {
			throw new IllegalArgumentException("maxResultChars must be positive.");
		}
		_maxResultChars = maxResultChars;
	}

	/** Current time for event timestamps. */
	private static Instant now() {
		return Instant.now();
	}

	/**
	 * Delivers an event to the listener.
	 */
	private static void emit(AgentEventListener listener, AgentEvent event) {
		listener.onEvent(event);
	}

	/**
	 * Draws into the conversation what subagents, the lead agent or the user have said in the
	 * meantime, between two turns.
	 */
	private void injectBetweenTurns(Conversation conversation, ToolContext context,
			AgentEventListener listener, String runId, int turn) {
		// Subagent news goes first, then inbox messages; the addresses are recorded last so they
		// include the text just drawn in.
		injectSubagentResults(conversation, context);
		injectInboxMessages(conversation, listener, runId, turn);
		recordGivenAddresses(conversation, context.readingList().seenUrls());
	}

	/**
	 * Records the addresses the agent itself was given as seen.
	 *
	 * <p>
	 * Addresses named in messages from the user or the lead agent are known to the agent and must
	 * not be blocked just because they never passed through a tool.
	 * </p>
	 *
	 * @param seen
	 *        The agent's seen addresses; everything addressed in the text goes into it.
	 */
	static void recordGivenAddresses(Conversation conversation, SeenUrls seen) {
		for (Message message : conversation.messages()) {
			// firstLook is asked before the origin check, so each message id is looked at only
			// once, even when it is a framework notice that adds nothing.
			if (message instanceof UserMessage user && seen.firstLook(user.id()) && givenByUserOrLead(user)) {
				for (ContentPart part : user.content()) {
					if (part instanceof TextContent text) {
						seen.addAllIn(text.text());
					}
				}
			}
		}
	}

	/**
	 * Whether this message was said to the agent by a person or an agent.
	 *
	 * <p>
	 * Framework notices and summaries do not count: they are not what the agent was actually
	 * given.
	 * </p>
	 */
	private static boolean givenByUserOrLead(UserMessage message) {
		// Summaries are produced by compaction and may quote addresses the agent never received
		// directly, so they are excluded just like framework notices.
		return message.origin() != UserMessage.Origin.FRAMEWORK && !SummarizingStrategy.isSummary(message);
	}

	/**
	 * Draws the messages of the inbox into the conversation, announced as what they really are.
	 */
	static void injectInboxMessages(Conversation conversation, AgentEventListener listener, String runId,
			int turn) {
		// Without a bound inbox, as in a run that is not a subagent, nothing is drawn in.
		SubagentInbox inbox = SubagentInboxBinding.getInbox();
		if (inbox == null) {
			return;
		}
		// drain empties the inbox, so each message is injected exactly once.
		List<SubagentInbox.Message> messages = inbox.drain();
		List<SubagentInbox.Message> fromLead = new ArrayList<>();
		List<SubagentInbox.Message> fromUser = new ArrayList<>();
		for (SubagentInbox.Message message : messages) {
			(message.sender() == SubagentInbox.Sender.USER ? fromUser : fromLead).add(message);
		}
		// Lead messages and user messages become two separate conversation messages with different
		// origins, so the model can tell who wrote what.
		if (!fromLead.isEmpty()) {
			String text = inboxText(LEAD_MESSAGE_NOTICE, fromLead);
			conversation.add(userMessage(text, UserMessage.Origin.AGENT));
			emit(listener, new AgentEvent.LeadMessageDelivered(runId, turn, now(), text));
		}
		if (!fromUser.isEmpty()) {
			String text = inboxText(USER_MESSAGE_NOTICE, fromUser);
			conversation.add(userMessage(text, UserMessage.Origin.USER));
			// The user event carries a copy of the drained messages, so later changes to the
			// working list cannot reach the listener.
			emit(listener,
				new AgentEvent.UserMessageDelivered(runId, turn, now(), text, List.copyOf(fromUser)));
		}
	}

	/**
	 * Whether the inbox still received messages in the last turn.
	 *
	 * <p>
	 * If messages arrived while the agent wrote its final answer, the agent takes one more turn to
	 * read them instead of losing them.
	 * </p>
	 */
	private static boolean messagesArrivedDuringLastTurn(String runId, int turn) {
		SubagentInbox inbox = SubagentInboxBinding.getInbox();
		// closeIfEmpty returns false when messages are still waiting; the run then takes another
		// turn instead of ending with unread messages.
		if (inbox != null && !inbox.closeIfEmpty()) {
			Logger.info("Run " + runId + " turn " + turn + ": messages arrived while the subagent wrote "
					+ "its answer; it takes one more turn to read them.", AgentLoop.class);
			return true;
		}
		return false;
	}

	/**
	 * Example: the notice followed by two messages gives "notice\n\nfirst\n\nsecond".
	 */
	private static String inboxText(String notice, List<SubagentInbox.Message> messages) {
		StringBuilder text = new StringBuilder(notice);
		for (SubagentInbox.Message message : messages) {
			text.append("\n\n").append(message.text());
		}
		return text.toString();
	}

	private static UserMessage userMessage(String text, UserMessage.Origin origin) {
		return new UserMessage(
			UUID.randomUUID().toString(),
			Instant.now(),
			List.of(new TextContent(text)),
			origin);
	}

	/**
	 * Delivers the news of finished and asking subagents into the conversation.
	 */
	static void injectSubagentResults(Conversation conversation, ToolContext context) {
		injectSubagentNews(conversation, context);
	}

	/**
	 * Draws the news of the subagents into the conversation and returns what was drawn in.
	 *
	 * <p>
	 * The reading lists of finished subagents are added to the reading list of the context.
	 * </p>
	 *
	 * @return
	 *         The delivered news; empty, when nothing has happened among the subagents.
	 */
	public static List<SubagentNews> injectSubagentNews(Conversation conversation, ToolContext context) {
		// Without a registry binding there can be no subagents, so no message is added.
		SubagentJobRegistry registry = SubagentRegistryBinding.getRegistry();
		if (registry == null) {
			return List.of();
		}
		// Both take* calls claim their jobs, so the same result or question is not delivered
		// twice.
		List<SubagentJob> finished = registry.takeUndeliveredResults();
		List<SubagentJob> asking = registry.takeUndeliveredQuestions();
		if (finished.isEmpty() && asking.isEmpty()) {
			return List.of();
		}
		// context may be null here because this method is public; then only the reading lists are
		// skipped and the news is still delivered.
		if (context != null) {
			for (SubagentJob job : finished) {
				context.readingList().addAll(job.readingList());
			}
		}
		// One message for finished and asking runs together.
		String text = SubagentResultDelivery.deliveryText(finished, asking);
		// The message is marked FRAMEWORK, so recordGivenAddresses does not treat addresses in
		// subagent results as given by the user.
		conversation.add(new UserMessage(
			UUID.randomUUID().toString(),
			Instant.now(),
			List.of(new TextContent(text)),
			UserMessage.Origin.FRAMEWORK));
		ConversationLogListener log = ConversationLogListenerBinding.getListener();
		if (log != null) {
			log.recordSubagentResultsDelivered(text);
		}
		// Finished jobs come before asking ones, in the order the registry handed them out.
		List<SubagentNews> news = new ArrayList<>();
		for (SubagentJob job : finished) {
			news.add(SubagentNews.ended(job));
		}
		for (SubagentJob job : asking) {
			news.add(SubagentNews.asking(job));
		}
		return news;
	}

	/**
	 * Why this reply is not yet the answer, or {@code null} when it is.
	 *
	 * @param reply
	 *        the last reply of the runner
	 */
	static StopReason unfinished(AssistantMessage reply) {
		// Only non-blank text counts; a reply made only of thinking or whitespace counts as no
		// answer.
		boolean saysSomething = reply.content().stream()
			.anyMatch(part -> part instanceof TextContent text && !text.text().isBlank());
		// A missing answer is checked first, so a reply that is empty and also hit max_tokens is
		// reported as NO_ANSWER.
		if (!saysSomething) {
			return StopReason.NO_ANSWER;
		}
		if (FINISH_MAX_TOKENS.equals(reply.finishReason())) {
			return StopReason.OUTPUT_LIMIT;
		}
		return null;
	}

	private static void askToContinue(Conversation conversation, AssistantMessage reply, String runId, int turn) {
		// When the empty reply was cut off at the output limit, the notice also asks the model to
		// keep its reasoning short, since the same reasoning would hit the limit again.
		String text = FINISH_MAX_TOKENS.equals(reply.finishReason())
			? CONTINUE_NOTICE_OUTPUT_LIMIT
			: CONTINUE_NOTICE;
		Logger.info("Run " + runId + " turn " + turn + ": the reply held no text and no tool call "
			+ "(finish reason '" + reply.finishReason() + "'); asking the model to continue.", AgentLoop.class);
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(), List.of(new TextContent(text)),
			UserMessage.Origin.FRAMEWORK));
		ConversationLogListener log = ConversationLogListenerBinding.getListener();
		if (log != null) {
			log.recordContinuationRequested(text);
		}
	}

	/**
	 * Runs the agent loop with an external conversation (no automatic compaction).
	 *
	 * @param conversation The conversation history (modified in-place).
	 * @param context      The tool context with execution environment and security context.
	 * @param listener     The event listener.
	 * @return The result of the run.
	 */
	public AgentResult run(Conversation conversation, ToolContext context, AgentEventListener listener) {
		// The cast picks the private overload; without it the call would be ambiguous with the
		// CompactionStrategy overload.
		return run(conversation, (ConversationMemory) null, context, listener);
	}

	/**
	 * Runs the agent loop with an external conversation and compaction.
	 *
	 * <p>
	 * Applies the given compaction strategy to the conversation when its token
	 * estimate exceeds the configured limit. Uses a reserve of 33000 tokens and
	 * {@link ByteBasedTokenEstimator} for estimation.
	 * </p>
	 *
	 * <p>
	 * The compaction strategy is a parameter (not a prerequisite) because its
	 * internal state (e.g., rolling summary in {@link SummarizingStrategy})
	 * should persist across multiple runs that share the same strategy instance.
	 * </p>
	 *
	 * @param conversation The conversation (modified in-place by compaction).
	 * @param compaction   The compaction strategy.
	 * @param context      The tool context.
	 * @param listener     The event listener.
	 * @return The result of the run.
	 */
	public AgentResult run(
			Conversation conversation,
			CompactionStrategy compaction,
			ToolContext context,
			AgentEventListener listener) {
		// A fresh memory is built for every call around the caller's conversation; only the
		// strategy object, with any rolling summary, carries from one run to the next.
		Objects.requireNonNull(compaction, "Compaction must not be null.");
		ConversationMemory memory = new ConversationMemory(
			conversation,
			new ByteBasedTokenEstimator(),
			compaction,
			_configuredParams.contextWindowTokens(),
			33000);
		return run(conversation, memory, context, listener);
	}

	private AgentResult run(
			Conversation conversation,
			ConversationMemory memory,
			ToolContext context,
			AgentEventListener listener) {

		Objects.requireNonNull(conversation, "Conversation must not be null.");
		Objects.requireNonNull(context, "Context must not be null.");
		Objects.requireNonNull(listener, "Listener must not be null.");

		// beginRun must come before anything reads _config, because a previous run may have left a
		// fallen-over model there.
		beginRun();

		// The run works on a copy bound to the configured model; the caller's context is still
		// used for approvals, cancellation and the reading list.
		ToolContext runContext = securedContext(context);
		// Session approvals passed in with the context are merged in and never removed, so they
		// also hold for later runs of this loop.
		_sessionApprovedTools.addAll(context.sessionApprovedTools());

		// Events are serialised because concurrent tool batches and progress reporters emit from
		// worker threads.
		AgentEventListener serialized = AgentEventListener.serializing(
				new DiagnosticLoggingListener(RunObservers.observe(context, listener)));

		String runId = UUID.randomUUID().toString();
		context.executionHandle().setRunId(runId);
		// The provider id is unknown at this point; activate sets it once the run falls over to
		// another slot.
		context.executionHandle().setModel(_config.model(), null);
		emit(serialized, new AgentEvent.RunStarted(runId, 0, now(), _config.model()));
		emitEnvironment(serialized, runId);
		emitTurnContext(serialized, runId);

		try {
			// Both bindings are closed before the catch and finally blocks run, so the consent and
			// cancellation bindings never leak into the caller's thread.
			try (MemoryConsentBinding.Binding consent =
					MemoryConsentBinding.bindIfAbsent(MemoryConsent.forNewestTurn(conversation));
					RunCancellationBinding.Binding cancellation =
							RunCancellationBinding.bind(context.cancellationToken())) {
				return (memory == null)
						? runLoop(conversation, runContext, serialized, runId)
						: runWithMemory(memory, runContext, serialized, runId);
			}
		} catch (RuntimeException e) {
			// Only unchecked exceptions reach this point; provider failures have already been
			// turned into results by the loop.
			Logger.error("Agent run " + runId + " failed unexpectedly: " + e.getMessage(), e, AgentLoop.class);
			emit(serialized,
					new AgentEvent.RunCompleted(runId, 0, now(),
							StopReason.ERROR, TokenUsage.EMPTY, RunCosts.zero()));
			// The exception is re-thrown after the ERROR event, so callers see both the event and
			// the failure.
			throw e;
		} finally {
			// Archived pages are flushed whatever the outcome, also after an exception.
			PageArchive.flush(context.readingList());
		}
	}

	/**
	 * The context of this run, bound to the configured model.
	 */
	private ToolContext securedContext(ToolContext context) {
		// The model is read from _config after beginRun, so this is always the configured model,
		// not one left over from a fall-over.
		return context.withModel(_config.model());
	}

	/** The ID of the provider that is about to be called with the current configuration. */
	private String providerId() {
		// Without an active provider service there is no provider id; the sanitizer then gets
		// null.
		if (!LLMProviderService.Module.INSTANCE.isActive()) {
			return null;
		}
		return LLMProviderService.getInstance().getProviderId(_config.model(), _activeProviderName);
	}

	/**
	 * Removes everything after {@code resumePoint} again, so a failed run leaves none of its
	 * messages in the conversation; the messages drawn in from the inbox and the subagents stay,
	 * since they are handed over only once.
	 *
	 * @param resumePoint
	 *        The last message of the conversation before the run; {@code null}, when the
	 *        conversation was empty.
	 * @param drawnIn
	 *        The ids of the messages drawn in between the turns of the run.
	 */
	private static void rollbackFailedRun(Conversation conversation, Message resumePoint, Set<String> drawnIn) {
		// The resume point is found by id scanning from the end, since the run only appends after
		// it.
		List<Message> current = conversation.messages();
		int keep = 0;
		if (resumePoint != null) {
			keep = -1;
			for (int n = current.size() - 1; n >= 0; n--) {
				if (current.get(n).id().equals(resumePoint.id())) {
					keep = n + 1;
					break;
				}
			}
			// If the message was compacted or replaced meanwhile, nothing is removed rather than
			// guessing a position.
			if (keep < 0) {
				return; // The conversation does not contain the resume point any more.
			}
		}
		// Example: 5 messages before the run and 9 now removes indices 5 to 8, but for those drawn
		// in; with an empty start, keep is 0.
		if (keep < current.size()) {
			conversation.replaceRange(keep, current.size(), current.subList(keep, current.size()).stream()
				.filter(message -> drawnIn.contains(message.id())).toList());
		}
	}

	private AgentResult runLoop(
			Conversation conversation,
			ToolContext context,
			AgentEventListener listener,
			String runId) {

		TokenUsage totalUsage = TokenUsage.EMPTY;
		Money totalCost = RunCosts.zero();
		// Read once per run; with maxTurns at zero or less the loop never runs and the result is
		// MAX_TURNS with zero turns.
		int maxTurns = _config.maxTurns();
		List<Message> before = conversation.messages();
		// The run remembers its last message before it started, so a provider failure can take
		// back the messages the run added itself.
		Message resumePoint = before.isEmpty() ? null : before.get(before.size() - 1);
		Set<String> drawnIn = new HashSet<>();
		// Counts empty-reply continuations since the last tool call; it is reset whenever tools
		// run.
		int continuations = 0;

		for (int turn = 1; turn <= maxTurns; turn++) {

			// Check for cancellation.
			if (Thread.interrupted() || context.cancellationToken().isCancelled()) {
				StopReason stopReason = StopReason.ABORTED;
				emit(listener, new AgentEvent.RunCompleted(runId, turn - 1,
						now(), stopReason, totalUsage, totalCost));
				// The reported turn is the last completed one; a cancellation before turn 1
				// reports 0.
				return new AgentResult(stopReason, turn - 1, totalUsage);
			}

			emit(listener, new AgentEvent.TurnStarted(runId, turn, now()));

			// Draw in what subagents, the lead agent or the user have said in the meantime.
			int drawnFrom = conversation.size();
			injectBetweenTurns(conversation, context, listener, runId, turn);
			conversation.messages().subList(drawnFrom, conversation.size())
				.forEach(message -> drawnIn.add(message.id()));

			// Adjust context, if turn is the last.
			boolean lastTurn = announceFinalTurn(conversation, turn, maxTurns, listener, runId);

			// Call LLM; transient failures are retried.
			int currentTurn = turn;
			// currentTurn is a copy because the lambda cannot capture the loop variable.
			TurnReply reply = requestReply(conversation, context, listener, runId, turn, lastTurn, totalUsage,
					totalCost, () -> callProvider(conversation, context, listener, runId, currentTurn), null);
			totalUsage = reply.totalUsage();
			totalCost = reply.totalCost();
			if (reply.failure() != null) {
				// Only this path rolls back; runWithMemory keeps the partial conversation because
				// compaction may already have rewritten it.
				rollbackFailedRun(conversation, resumePoint, drawnIn);
				return endOnProviderFailure(reply.failure(), context, listener, runId, turn, totalUsage, totalCost);
			}
			AssistantMessage assistantMsg = reply.message();

			// In the last turn the reply has already lost its tool calls, so it is taken as the
			// answer without validation or further checks.
			if (lastTurn) {
				return endAtLimit(assistantMsg, listener, runId, turn, totalUsage, totalCost);
			}

			// Response validation
			if (!_config.responseValidator().test(assistantMsg)) {
				emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
						assistantMsg.content()));
				StopReason stopReason = StopReason.REJECTED;
				emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage, totalCost));
				return new AgentResult(stopReason, turn, totalUsage);
			}

			// Check for tool calls.
			List<ToolCall> toolCalls = assistantMsg.content().stream()
					.filter(ToolCall.class::isInstance)
					.map(ToolCall.class::cast)
					.toList();
			if (toolCalls.isEmpty()) {
				emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
						assistantMsg.content()));
				// Whether the reply is the complete answer, and if not, why.
				StopReason unfinished = unfinished(assistantMsg);
				// An empty reply is followed up once per stretch without tools, and not in the
				// last turn, since there would be no turn left for the answer.
				if (unfinished == StopReason.NO_ANSWER && continuations < MAX_EMPTY_REPLY_CONTINUATIONS
						&& turn < maxTurns) {
					// No text and no tool call: ask the model once to continue.
					continuations++;
					askToContinue(conversation, assistantMsg, runId, turn);
				} else if (turn < maxTurns && messagesArrivedDuringLastTurn(runId, turn)) {
					// Messages arrived while the subagent wrote its answer; the next turn reads them.
				} else {
					// The run still ends if there is no turn left to read late messages;
					// unfinished replies end with NO_ANSWER or OUTPUT_LIMIT instead of COMPLETE.
					StopReason stopReason = unfinished != null ? unfinished : StopReason.COMPLETE;
					if (unfinished != null) {
						Logger.info("Run " + runId + " ends without a complete answer (" + stopReason
								+ "): the last reply had finish reason '" + assistantMsg.finishReason() + "'.",
								AgentLoop.class);
					}
					emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage,
							totalCost));
					return new AgentResult(stopReason, turn, totalUsage);
				}
			} else {
				// Tools were called, so the allowance for empty replies starts afresh.
				continuations = 0;
				// false means the run was cancelled between batches; the turn's transaction has
				// already been rolled back by then.
				if (!executeToolCalls(toolCalls, context, conversation, listener, runId, turn)) {
					emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
							assistantMsg.content()));
					StopReason stopReason = StopReason.ABORTED;
					emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason,
							totalUsage, totalCost));
					return new AgentResult(stopReason, turn, totalUsage);
				}
				emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
						assistantMsg.content()));
				// Stop once the budget allowance is exhausted.
				if (context.tokenAllowance().exhausted()) {
					StopReason stopReason = StopReason.BUDGET_EXHAUSTED;
					emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage,
							totalCost));
					return new AgentResult(stopReason, turn, totalUsage);
				}
			}
		}

		// Reached only when every turn called tools; the last turn's own limit path returns
		// earlier through endAtLimit.
		StopReason stopReason = StopReason.MAX_TURNS;
		emit(listener, new AgentEvent.RunCompleted(runId, maxTurns, now(), stopReason, totalUsage,
				totalCost));
		return new AgentResult(stopReason, maxTurns, totalUsage);
	}

	/**
	 * Runs the agent loop with the internal conversation memory.
	 *
	 * <p>
	 * Requires that a {@link ConversationMemory} was provided at construction
	 * time.
	 * </p>
	 *
	 * @param context  The tool context with execution environment and security context.
	 * @param listener The event listener.
	 * @return The result of the run.
	 * @throws IllegalStateException if no {@link ConversationMemory} was configured
	 */
	public AgentResult run(ToolContext context, AgentEventListener listener) {
		// This entry point works only on the memory given to the constructor.
		if (_memory == null) {
			throw new IllegalStateException("This AgentLoop was not created with a ConversationMemory. "
					+ "Use the constructor that accepts ConversationMemory, or call "
					+ "run(Conversation, ToolContext, AgentEventListener) instead.");
		}

		Objects.requireNonNull(context, "Context must not be null.");
		Objects.requireNonNull(listener, "Listener must not be null.");

		beginRun();

		ToolContext runContext = securedContext(context);
		_sessionApprovedTools.addAll(context.sessionApprovedTools());

		AgentEventListener serialized = AgentEventListener.serializing(
				new DiagnosticLoggingListener(RunObservers.observe(context, listener)));

		String runId = UUID.randomUUID().toString();
		// As in the Conversation variant, the execution handle gets the run id and the model.
		context.executionHandle().setRunId(runId);
		context.executionHandle().setModel(_config.model(), null);
		emit(serialized, new AgentEvent.RunStarted(runId, 0, now(), _config.model()));
		emitEnvironment(serialized, runId);
		emitTurnContext(serialized, runId);

		// The cancellation and consent bindings match the other run variant, so tools see the same
		// bindings whichever entry point started the run.
		try (MemoryConsentBinding.Binding consent =
				MemoryConsentBinding.bindIfAbsent(MemoryConsent.forNewestTurn(_memory.conversation()));
				RunCancellationBinding.Binding cancellation =
						RunCancellationBinding.bind(context.cancellationToken())) {
			return runWithMemory(_memory, runContext, serialized, runId);
		} catch (RuntimeException e) {
			Logger.error("Agent run " + runId + " failed unexpectedly: " + e.getMessage(), e, AgentLoop.class);
			emit(serialized,
					new AgentEvent.RunCompleted(runId, 0, now(),
							StopReason.ERROR, TokenUsage.EMPTY, RunCosts.zero()));
			throw e;
		} finally {
			PageArchive.flush(context.readingList());
		}
	}

	/** The outcome of one request of the turn loop: a reply or a failure. */
	private record TurnReply(AssistantMessage message, TokenUsage totalUsage, Money totalCost,
			ProviderException failure) {}

	/** One request against the provider. */
	@FunctionalInterface
	private interface ProviderCall {

		/**
		 * Throws ProviderException rather than a generic exception, so callRouted can decide on
		 * fall-over by its kind.
		 */
		AssistantMessage call() throws ProviderException;
	}

	/**
	 * Requests a reply from the provider, adds it to the conversation and accounts its usage and
	 * cost.
	 *
	 * <p>
	 * In the last turn, tool calls of the reply are dropped; a reply without text there is followed
	 * by one more request for the final answer.
	 * </p>
	 *
	 * @param afterReply
	 *        Observation of every received reply, for instance for the compaction threshold.
	 *        {@code null}, to observe nothing.
	 */
	private TurnReply requestReply(Conversation conversation, ToolContext context, AgentEventListener listener,
			String runId, int turn, boolean lastTurn, TokenUsage totalUsage, Money totalCost, ProviderCall request,
			Consumer<AssistantMessage> afterReply) {
		// Stays null only if the first request fails; that path returns before the message is
		// used.
		AssistantMessage assistantMsg = null;
		UserMessage answerRequest = null;
		for (;;) {
			try {
				// Each request goes through the failover chain; the lambda passed in decides
				// whether compaction may happen in between.
				assistantMsg = callRouted(request, context, listener, runId, turn);
			} catch (ProviderException e) {
				// If the extra request for a final answer fails, the run ends with the reply it
				// already has.
				if (answerRequest != null && stopReasonFor(e, context) == StopReason.ERROR) {
					// Only a plain error on the extra answer request is tolerated; a cancellation
					// or context overflow still ends the run as a failure.
					withdrawFinalAnswerRequest(conversation, answerRequest, e, runId);
					break;
				}
				return new TurnReply(null, totalUsage, totalCost, e);
			} finally {
				// The tool ban applies to exactly one request and is cleared even when the request
				// throws, so the next turn offers tools again.
				_finalTurn = false;
			}
			if (lastTurn) {
				// No tool may run in the last turn; its calls are dropped from the reply.
				assistantMsg = withoutToolCalls(assistantMsg, runId);
			}
			conversation.add(assistantMsg);
			totalUsage = totalUsage.add(assistantMsg.usage());
			// The cost is priced with the model currently in _config, which after a fall-over is
			// the new model, not the configured one.
			Money turnCost = RunCosts.costOf(_config.model(), assistantMsg.usage());
			totalCost = totalCost.plus(turnCost);
			// The allowance records every reply, including the extra answer request, so budgets
			// count all provider use.
			context.tokenAllowance().record(assistantMsg.usage());
			if (afterReply != null) {
				afterReply.accept(assistantMsg);
			}
			// A last reply without text: ask once more, without tools, for the answer.
			if (lastTurn && answerRequest == null && unfinished(assistantMsg) == StopReason.NO_ANSWER) {
				answerRequest = askForFinalAnswer(conversation, runId, turn);
				// Disable tools for the extra request.
				_finalTurn = true;
				continue;
			}
			break;
		}
		return new TurnReply(assistantMsg, totalUsage, totalCost, null);
	}

	/**
	 * The run ends because the last turn was its limit - with the last reply as answer.
	 *
	 * <p>
	 * The usage of the last reply was already accumulated; none of its tool calls was executed.
	 * </p>
	 */
	private static AgentResult endAtLimit(AssistantMessage reply, AgentEventListener listener, String runId,
			int turn, TokenUsage totalUsage, Money totalCost) {
		StopReason limit = StopReason.MAX_TURNS;
		emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), reply.usage(), reply.content()));
		Logger.info("Run " + runId + " ends at its limit (" + limit + ") after a last turn without tools.",
			AgentLoop.class);
		emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), limit, totalUsage, totalCost));
		return new AgentResult(limit, turn, totalUsage);
	}

	/**
	 * A provider failure that cannot be retried ends the run with the given state.
	 *
	 * <p>
	 * Cancellation is the deliberate action of the user and not an error.
	 * </p>
	 */
	private AgentResult endOnProviderFailure(ProviderException e, ToolContext context, AgentEventListener listener,
			String runId, int turn, TokenUsage totalUsage, Money totalCost) {
		// Cancellation is judged from the token and the interrupt flag rather than the exception
		// kind, because aborting a stream can surface as any provider error.
		StopReason stopReason = stopReasonFor(e, context);
		boolean cancelled = stopReason == StopReason.ABORTED;
		if (!cancelled) {
			// Cancelled runs get no ProviderError event; they end with ABORTED only.
			emit(listener, new AgentEvent.ProviderError(runId, turn, now(), e.kind().name(),
				e.getMessage()));
		}
		// An empty TurnCompleted keeps TurnStarted and TurnCompleted paired for listeners even
		// though no reply arrived.
		emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), TokenUsage.EMPTY, List.of()));
		emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage,
			totalCost));
		// The failure details go into the result only for genuine errors and overflows.
		return cancelled
				? new AgentResult(stopReason, turn, totalUsage)
				: new AgentResult(stopReason, turn, totalUsage, e.kind().name(), e.getMessage());
	}

	private static StopReason stopReasonFor(ProviderException e, ToolContext context) {
		// Checked first, so a cancelled context-window failure still counts as ABORTED.
		if (context.cancellationToken().isCancelled() || Thread.currentThread().isInterrupted()) {
			return StopReason.ABORTED;
		}
		// An exceeded context window is a state of the run; everything else is an error.
		return e.kind() == ProviderException.Kind.CONTEXT_WINDOW_EXCEEDED
				? StopReason.CONTEXT_OVERFLOW
				: StopReason.ERROR;
	}

	private AgentResult runWithMemory(
			ConversationMemory memory,
			ToolContext context,
			AgentEventListener listener,
			String runId) {

		Conversation conversation = memory.conversation();
		TokenUsage totalUsage = TokenUsage.EMPTY;
		Money totalCost = RunCosts.zero();
		int maxTurns = _config.maxTurns();
		int continuations = 0;

		for (int turn = 1; turn <= maxTurns; turn++) {

			// Check for cancellation.
			if (Thread.interrupted() || context.cancellationToken().isCancelled()) {
				StopReason stopReason = StopReason.ABORTED;
				emit(listener, new AgentEvent.RunCompleted(runId, turn - 1,
						now(), stopReason, totalUsage, totalCost));
				return new AgentResult(stopReason, turn - 1, totalUsage);
			}

			emit(listener, new AgentEvent.TurnStarted(runId, turn, now()));

			// Draw in what subagents, the lead agent or the user have said in the meantime.
			injectBetweenTurns(conversation, context, listener, runId, turn);

			// Proactive compaction (before the LLM call).
			compactIfOverBudget(memory, listener, runId, turn);

			// Adjust context, if turn is the last.
			boolean lastTurn = announceFinalTurn(conversation, turn, maxTurns, listener, runId);

			// Call LLM with reactive compaction, so a too-large turn can be shrunk and retried.
			int currentTurn = turn;
			TurnReply reply = requestReply(conversation, context, listener, runId, turn, lastTurn, totalUsage,
					totalCost,
					() -> callProviderWithReactiveCompaction(
							conversation, context, memory, listener, runId, currentTurn),
					answer -> memory.updateTokenBaseline(answer.usage()));
			totalUsage = reply.totalUsage();
			totalCost = reply.totalCost();
			if (reply.failure() != null) {
				// No rollback here, unlike runLoop; the messages of the failed turn stay in the
				// memory's conversation.
				return endOnProviderFailure(reply.failure(), context, listener, runId, turn, totalUsage, totalCost);
			}
			AssistantMessage assistantMsg = reply.message();

			if (lastTurn) {
				return endAtLimit(assistantMsg, listener, runId, turn, totalUsage, totalCost);
			}

			// Response validation (e.g. reject response if no relevant content)
			if (!_config.responseValidator().test(assistantMsg)) {
				emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
						assistantMsg.content()));
				StopReason stopReason = StopReason.REJECTED;
				emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage, totalCost));
				return new AgentResult(stopReason, turn, totalUsage);
			}

			// Check for tool calls.
			List<ToolCall> toolCalls = assistantMsg.content().stream()
					.filter(ToolCall.class::isInstance)
					.map(ToolCall.class::cast)
					.toList();
			if (toolCalls.isEmpty()) {
				emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
						assistantMsg.content()));
				// Whether the reply is the complete answer, and if not, why.
				StopReason unfinished = unfinished(assistantMsg);
				if (unfinished == StopReason.NO_ANSWER && continuations < MAX_EMPTY_REPLY_CONTINUATIONS
						&& turn < maxTurns) {
					// No text and no tool call: ask the model once to continue.
					continuations++;
					askToContinue(conversation, assistantMsg, runId, turn);
				} else if (turn < maxTurns && messagesArrivedDuringLastTurn(runId, turn)) {
					// Messages arrived while the subagent wrote its answer; the next turn reads them.
				} else {
					StopReason stopReason = unfinished != null ? unfinished : StopReason.COMPLETE;
					if (unfinished != null) {
						Logger.info("Run " + runId + " ends without a complete answer (" + stopReason
								+ "): the last reply had finish reason '" + assistantMsg.finishReason() + "'.",
								AgentLoop.class);
					}
					emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage,
							totalCost));
					return new AgentResult(stopReason, turn, totalUsage);
				}
			} else {
				// Tools were called, so the allowance for empty replies starts afresh.
				continuations = 0;
				if (!executeToolCalls(toolCalls, context, conversation, listener, runId, turn)) {
					emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
							assistantMsg.content()));
					StopReason stopReason = StopReason.ABORTED;
					emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason,
							totalUsage, totalCost));
					return new AgentResult(stopReason, turn, totalUsage);
				}
				emit(listener, new AgentEvent.TurnCompleted(runId, turn, now(), assistantMsg.usage(),
						assistantMsg.content()));
				// Stop once the budget allowance is exhausted.
				if (context.tokenAllowance().exhausted()) {
					StopReason stopReason = StopReason.BUDGET_EXHAUSTED;
					emit(listener, new AgentEvent.RunCompleted(runId, turn, now(), stopReason, totalUsage,
							totalCost));
					return new AgentResult(stopReason, turn, totalUsage);
				}
			}
		}

		StopReason stopReason = StopReason.MAX_TURNS;
		emit(listener, new AgentEvent.RunCompleted(runId, maxTurns, now(), stopReason, totalUsage,
				totalCost));
		return new AgentResult(stopReason, maxTurns, totalUsage);
	}

	/**
	 * Proactively compacts the conversation if it exceeds the token budget.
	 *
	 * <p>
	 * Uses {@link ConversationMemory} for threshold evaluation and triggering
	 * compaction. Emits
	 * {@link AgentEvent.CompactionStarted} and
	 * {@link AgentEvent.CompactionCompleted} events.
	 * </p>
	 *
	 * <p>
	 * After compaction, notifies
	 * {@link ToolRegistry#historyCompacted()}.
	 * </p>
	 */
	private void compactIfOverBudget(
			ConversationMemory memory,
			AgentEventListener listener,
			String runId,
			int turn) {

		// The check sits in the memory, which compares its estimate with the window minus the
		// reserve.
		if (!memory.shouldCompact()) {
			return;
		}

		int tokensBefore = memory.estimateTokens();
		emit(listener, new AgentEvent.CompactionStarted(runId, turn, now(),
				tokensBefore, "proactive"));

		CompactionResult result = memory.compact("proactive");
		// The registry is told after every compaction, proactive or reactive, so tool state tied
		// to the history can follow it.
		_registry.historyCompacted();

		emit(listener, new AgentEvent.CompactionCompleted(runId, turn, now(), result));
	}

	/**
	 * Calls the LLM provider with reactive compaction on
	 * {@link ProviderException.Kind#CONTEXT_WINDOW_EXCEEDED}.
	 *
	 * <p>
	 * Catches the exception, triggers emergency compaction via
	 * {@link ConversationMemory}, and retries the call. Emits
	 * {@link AgentEvent.CompactionStarted} and {@link AgentEvent.CompactionCompleted}
	 * with trigger {@code "reactive"}.
	 * </p>
	 */
	private AssistantMessage callProviderWithReactiveCompaction(
			Conversation conversation,
			ToolContext context,
			ConversationMemory memory,
			AgentEventListener listener,
			String runId,
			int turn) throws ProviderException {

		// With two retries there are at most three requests and two compactions; the third
		// overflow is thrown to the caller.
		for (int attempt = 0; attempt <= MAX_REACTIVE_COMPACT_RETRIES; attempt++) {
			try {
				return callProvider(conversation, context, listener, runId, turn);
			} catch (ProviderException e) {
				// Other failure kinds pass straight through, so callProvider's own retries and
				// callRouted's fall-over still apply to them.
				if (e.kind() != ProviderException.Kind.CONTEXT_WINDOW_EXCEEDED
						|| attempt == MAX_REACTIVE_COMPACT_RETRIES) {
					throw e;
				}
				// Reactive compaction and retry.
				int tokensBefore = memory.estimateTokens();
				emit(listener, new AgentEvent.CompactionStarted(runId, turn, now(),
						tokensBefore, "reactive"));
				CompactionResult result = memory.compact("reactive");
				_registry.historyCompacted();
				emit(listener, new AgentEvent.CompactionCompleted(runId, turn, now(), result));
			}
		}
		// The loop either returns or throws on its last attempt, so this line only satisfies the
		// compiler.
		throw new IllegalStateException("Unreachable");
	}

	/**
	 * Executes all tool calls of a single LLM turn.
	 *
	 * <p>
	 * Tool calls are partitioned into batches based on
	 * {@link Tool#isConcurrencySafe()}. Concurrency-safe calls that are
	 * contiguous are grouped into a concurrent batch and executed in parallel
	 * via {@link #executeConcurrent}. Non-safe calls execute one at a time
	 * in order.
	 * </p>
	 *
	 * @return {@code true} if all tool calls completed, {@code false} if aborted by cancellation.
	 */
	private boolean executeToolCalls(
			List<ToolCall> toolCalls,
			ToolContext context,
			Conversation conversation,
			AgentEventListener listener,
			String runId,
			int turn) {

		// Reset turn-denied and turn-blocked tracking so approval events for this turn can be emitted.
		_turnDeniedCallIds.clear();
		_turnBlockedCallIds.clear();
		// catchUpWithOtherCommits comes after this reset, and the approval path checks the flag to
		// catch up again only while nothing has run yet.
		_turnCallRan = false;

		catchUpWithOtherCommits();

		// Batches keep the model's call order; only calls inside one batch may run at the same
		// time.
		List<List<ToolCall>> batches = partitionBatches(toolCalls, context);
		// Results of this turn are found by their position after this index, so the failure check
		// ignores earlier messages.
		int messagesBefore = conversation.size();

		for (List<ToolCall> batch : batches) {
			// Per-batch cancellation check: avoids starting a concurrent batch
			// whose blocking tools won't know about the interrupt.
			boolean interrupted = Thread.interrupted();
			// Thread.interrupted clears the flag so the rollback can run undisturbed; the flag is
			// set again before returning so callers still see it.
			if (interrupted || context.cancellationToken().isCancelled()) {
				rollbackTransaction(context, listener, runId, turn, "Interrupted");
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				// Results of batches that already ran stay in the conversation, but their data
				// changes are gone with the rollback.
				return false;
			}

			if (batch.size() == 1) {
				executeSingle(batch.get(0), context, conversation, listener, runId, turn);
			} else {
				executeConcurrent(batch, context, conversation, listener, runId, turn);
			}
		}

		// Decide commit vs rollback.
		// Any failed tool means the turn's results are incomplete, so the
		// COMMIT is withheld: all changes made by tools in this turn
		// are rolled back together.
		// Blocked calls (denied, duplicate, refused) and synthetic failures
		// do not trigger the rollback; the other results of the turn stand.
		boolean anyExecutionFailed = conversation.messages().subList(messagesBefore, conversation.size())
				.stream()
				.filter(ToolResultMessage.class::isInstance)
				.map(ToolResultMessage.class::cast)
				.filter(tr -> !_turnBlockedCallIds.contains(tr.toolCallId()))
				.anyMatch(tr -> {
					ToolState toolState = tr.state();
					// Failures made by the loop itself, such as cancellation or concurrent
					// execution errors, are not synthetic, so they do trigger the rollback unless
					// their call is blocked.
					return (toolState instanceof ToolState.Failed failed) && !failed.synthetic();
				});
		if (anyExecutionFailed) {
			// One failed call withdraws the whole turn; the notice warns the model that
			// successful-looking results were lost too.
			rollbackTurn(context, conversation, listener, runId, turn, "Tool execution failed",
					"Because a tool call in this turn failed, ALL data changes made by tools in this turn were " +
							"rolled back and NOT persisted — including changes reported as successful. "
							+ "Re-apply any changes that are still needed.");
		} else {
			commitTransaction(context, conversation, listener, runId, turn);
		}

		return true;
	}

	/**
	 * Rolls back the turn's transaction and tells the conversation about it.
	 *
	 * <p>
	 * Without a notice the model would not learn that the changes reported by the tools of the
	 * turn were not persisted.
	 * </p>
	 */
	private void rollbackTurn(ToolContext context, Conversation conversation, AgentEventListener listener,
			String runId, int turn, String reason, String notice) {
		// Tell the model only if there was an open transaction.
		boolean hadTransaction = context.transaction().isActive();
		rollbackTransaction(context, listener, runId, turn, reason);
		if (hadTransaction) {
			conversation.add(new UserMessage(
					UUID.randomUUID().toString(),
					now(),
					List.of(new TextContent("[Framework notice] " + notice)),
					UserMessage.Origin.FRAMEWORK));
		}
	}

	/**
	 * Moves the session onto the newest commit before the turn's tools run.
	 *
	 * <p>
	 * No effect where there is no sub-session, no active persistency layer, or the knowledge base
	 * is not a {@link DBKnowledgeBase} without a current DB context.
	 * </p>
	 */
	private static void catchUpWithOtherCommits() {
		// Each condition below returns silently, so a run outside a session or database context
		// simply keeps its current view.
		if (ThreadContextManager.getSubSession() == null) {
			return;
		}
		if (!PersistencyLayer.Module.INSTANCE.isActive()) {
			return;
		}
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		// An open DB context would mean uncommitted work in this thread, which the session
		// revision must not be moved under.
		if (!(kb instanceof DBKnowledgeBase db) || db.getCurrentDBContext() != null) {
			return;
		}
		try {
			HistoryUtils.updateSessionRevision();
		} catch (RuntimeException ex) {
			// The turn continues on the state read so far.
			Logger.warn("Could not move the run's view of the database to the newest commit; "
				+ "the turn reads the state the run read so far.", ex, AgentLoop.class);
		}
	}

	/**
	 * Makes sure that the scope's transaction is open before a call with the given
	 * <code>callMode</code> writes application state.
	 *
	 * <p>
	 * The mode of the call decides here, not the tool: the same tool may only read in some calls.
	 * </p>
	 */
	private void ensureTransaction(ToolMode callMode, ToolContext context, AgentEventListener listener,
			String runId, int turn) {
		TransactionScope scope = context.transaction();
		// A no-op scope never opens, and an open one is reused, so at most one transaction covers
		// the whole turn.
		if (scope.isNoOp() || scope.isActive()) {
			return;
		}
		// Reads never open a transaction; callMode is null for unknown tools.
		if (callMode == null || !callMode.writesApplicationState()) {
			return;
		}
		// The transaction opens lazily on the first writing call, so a turn of reads commits
		// nothing.
		scope.begin();
		emit(listener, new AgentEvent.TransactionBegan(runId, turn, now()));
	}

	/**
	 * Commits the turn's transaction, if one is open.
	 */
	private void commitTransaction(ToolContext context, Conversation conversation, AgentEventListener listener,
								   String runId, int turn) {
		TransactionScope scope = context.transaction();
		if (!scope.isActive()) {
			return;
		}

		// The guard may roll back the turn itself; in that case nothing is committed and no commit
		// event follows.
		if (!preCommitGuardPasses(context, conversation, listener, runId, turn)) {
			return;
		}

		Revision rev;
		try {
			scope.commit();
			rev = scope.commitRevision();
		} catch (RuntimeException e) {
			// The tools of the turn reported success, but the commit failed. Withdraw the whole
			// turn and tell the model that its changes were not saved.
			Logger.error("Agent run " + runId + " turn " + turn
					+ ": the transaction of the turn could not be committed.", e, AgentLoop.class);
			// The reason is built before the rollback, since it is taken from the commit exception
			// alone.
			String reason = rollbackReason(e);
			rollbackTurn(context, conversation, listener, runId, turn, reason,
					"The data changes of this turn could NOT be saved and were rolled back: "
							+ asSentence(reason)
							+ " This includes every change a tool of this turn reported as successful - those "
							+ "results are void, and any identifier they named does not exist. Tell the user "
							+ "that the change was not saved, and do not claim otherwise. The cause is a "
							+ "database failure, not a mistake of yours, so do not retry the identical change.");
			return;
		}
		// -1 stands for a commit that produced no revision.
		long revNum = (rev != null) ? rev.getCommitNumber() : -1L;

		emit(listener, new AgentEvent.TransactionCommitted(runId, turn, now(), revNum));
	}

	/**
	 * Checks whether the security context may perform every change of the transaction.
	 *
	 * <p>
	 * If the guard does not enforce, the commit always proceeds.
	 * </p>
	 *
	 * @return
	 *        {@code true}, when the commit may proceed.
	 */
	private boolean preCommitGuardPasses(ToolContext context, Conversation conversation, AgentEventListener listener,
			String runId, int turn) {
		SecurityContext security = context.security();
		PreCommitGuard guard = PreCommitGuard.forRun();
		// A guard that does not enforce lets every change through.
		if (!guard.enforces()) {
			return true;
		}
		// The check looks at all changes of the transaction together, so one forbidden change
		// withdraws the permitted ones too.
		List<PreCommitGuard.Violation> violations = guard.check(security, context.transaction().changes());
		if (violations.isEmpty()) {
			return true;
		}
		rollbackTurn(context, conversation, listener, runId, turn, "Pre-commit security check failed",
			"The data changes of this turn were rolled back and NOT persisted, because your account "
				+ "is not permitted to make all of them: "
				+ PreCommitGuard.describe(violations) + ". The rollback is all-or-nothing, so the "
				+ "permitted changes of this turn are gone as well. Do not retry the same change; "
				+ "ask the user for help or continue without it.");
		return false;
	}

	/**
	 * What to tell the model about why the commit failed.
	 *
	 * <p>
	 * The generic "Commit failed: " prefix is stripped; other messages are prefixed with the
	 * exception's class name unless they come from a {@link TransactionException}.
	 * </p>
	 */
	private static String rollbackReason(RuntimeException failure) {
		String message = failure.getMessage();
		// Example: "Commit failed: unique key" becomes "unique key".
		if (message != null && message.startsWith("Commit failed: ")) {
			return message.substring("Commit failed: ".length());
		}
		if (StringServices.isEmpty(message)) {
			return failure.getClass().getSimpleName();
		}
		// Example: an IllegalStateException with "locked" becomes "IllegalStateException: locked";
		// a TransactionException keeps its bare message.
		return failure instanceof TransactionException ? message : failure.getClass().getSimpleName() + ": " + message;
	}

	private static String asSentence(String reason) {
		if (StringServices.isEmpty(reason)) {
			return "The database reported no reason.";
		}
		// Example: "unique key" becomes "unique key."; "Locked!" stays as is.
		char last = reason.charAt(reason.length() - 1);
		return last == '.' || last == '!' || last == '?' ? reason : reason + ".";
	}

	/**
	 * Rolls back the turn's transaction, if one is open, without committing any changes.
	 */
	private void rollbackTransaction(ToolContext context, AgentEventListener listener,
									 String runId, int turn, String reason) {
		TransactionScope scope = context.transaction();
		// Without an open transaction there is nothing to withdraw and no event is sent.
		if (!scope.isActive()) {
			return;
		}
		scope.rollback();

		emit(listener, new AgentEvent.TransactionRolledBack(runId, turn, now(), reason));
	}

	/**
	 * Partitions tool calls into sequential batches based on concurrency safety.
	 *
	 * <p>
	 * Adjacent concurrency-safe calls are grouped into the same batch. Any
	 * call that is not concurrency-safe starts a new batch of size 1.
	 * </p>
	 *
	 * <p>
	 * Examples: {prompt1, prompt2, process3, prompt4} →
	 * {[prompt1, prompt2], [process3], [prompt4]}
	 * {process1, process2} → {[process1], [process2]}
	 * </p>
	 *
	 * <p>package-private for unit-testing</p>
	 */
	List<List<ToolCall>> partitionBatches(List<ToolCall> toolCalls, ToolContext context) {
		List<List<ToolCall>> batches = new ArrayList<>();
		List<ToolCall> currentBatch = null;
		boolean currentBatchConcurrent = false;

		for (ToolCall tc : toolCalls) {
			// Each call is judged on its own, including approval, so one unapproved call splits an
			// otherwise parallel run.
			boolean safe = isConcurrencySafe(tc, context);
			if (currentBatch == null) {
				currentBatch = new ArrayList<>();
				currentBatch.add(tc);
				currentBatchConcurrent = safe;
			} else if (safe && currentBatchConcurrent) {
				currentBatch.add(tc);
			} else {
				batches.add(currentBatch);
				currentBatch = new ArrayList<>();
				currentBatch.add(tc);
				currentBatchConcurrent = safe;
			}
		}
		// An empty call list gives no batches.
		if (currentBatch != null) {
			batches.add(currentBatch);
		}
		return batches;
	}

	/**
	 * Checks whether a tool call is safe for concurrent execution.
	 *
	 * <p>
	 * Two criteria must both pass:
	 * </p>
	 * <ol>
	 * <li>The tool's mode must be {@link ToolMode#READ} and it must
	 * declare {@link Tool#isConcurrencySafe()} {@code == true}</li>
	 * <li>The tool must pass the security approval check</li>
	 * </ol>
	 *
	 * <p>
	 * Returns {@code false} if either criterion fails. Session-approved tools
	 * also qualify as they will be auto-approved when the full execution path
	 * runs.
	 * </p>
	 *
	 * <p>package-private for unit-testing</p>
	 */
	boolean isConcurrencySafe(ToolCall tc, ToolContext context) {
		Tool tool = _registry.getTool(tc.name());
		if (tool == null) {
			// An unknown tool runs alone, so its error result does not wait on a parallel batch.
			return false; // will produce an error result, batch solo
		}
		// Only read-only tools that declare themselves concurrency safe.
		if (tool.mode() != ToolMode.READ) {
			return false;
		}
		if (!tool.isConcurrencySafe()) {
			return false;
		}
		// Session-approved tools are always safe (checked in executeWithSecurityCheck)
		if (_sessionApprovedTools.contains(tool.name())) {
			return true;
		}
		// Check security approval.
		PermissionDecision decision = context.security().checkApproval(tool, tc);
		return decision instanceof PermissionDecision.Allowed;
	}

	/**
	 * Executes a single tool call: deduplication check, security, events, registry.
	 */
	private void executeSingle(
			ToolCall toolCall,
			ToolContext context,
			Conversation conversation,
			AgentEventListener listener,
			String runId,
			int turn) {

		// Repeated identical calls are blocked instead of executed.
		ToolResultMessage duplicateResult = checkDuplicateToolCall(toolCall);
		// The blocked result goes through reportResult like any other, so the listener sees a
		// ToolCallFailed for it.
		if (duplicateResult != null) {
			conversation.add(duplicateResult);
			reportResult(toolCall, duplicateResult, listener, runId, turn, _turnDeniedCallIds);
			return;
		}

		ToolResultMessage result = executeWithSecurityCheck(toolCall, context, listener, runId, turn);
		conversation.add(result);
		reportResult(toolCall, result, listener, runId, turn, _turnDeniedCallIds);
	}

	/**
	 * Checks whether a tool call re-executes a recent identical call and in such a case returns an
	 * appropriate rejection result.
	 *
	 * @return Rejection result, if the call is forbidden, otherwise {@code null}.
	 */
	private ToolResultMessage checkDuplicateToolCall(ToolCall toolCall) {
		// The NUL separator keeps name and arguments apart, so a name ending where the arguments
		// begin cannot collide with another pair.
		String signature = toolCall.name() + "\0" + toolCall.arguments();
		if (signature.equals(_lastToolCallSignature)) {
			_lastToolCallRepeats++;
		} else {
			// Example: A, B, A, B gives alternation counts 1, 1, 2, 3; the fourth call is blocked.
			_alternationRepeats = signature.equals(_secondLastToolCallSignature) ? _alternationRepeats + 1 : 1;
			_secondLastToolCallSignature = _lastToolCallSignature;
			_lastToolCallSignature = signature;
			_lastToolCallRepeats = 1;
		}
		// Example: the same call three times in a row has repeats 3; the third is blocked and the
		// message says it was called 2 times.
		if (_lastToolCallRepeats > MAX_DUPLICATE_TOOL_CALLS) {
			_turnBlockedCallIds.add(toolCall.id());
			return errorResult(toolCall,
					"DUPLICATE CALL BLOCKED: You have already called '" + toolCall.name()
							+ "' with these exact arguments " + (_lastToolCallRepeats - 1) + " time(s) "
							+ "in a row. The result is already in your conversation. "
							+ "Use the result you already received instead of calling again. "
							+ "If you need different information, call the tool with DIFFERENT arguments.");
		}
		if (_alternationRepeats > MAX_DUPLICATE_TOOL_CALLS) {
			_turnBlockedCallIds.add(toolCall.id());
			return errorResult(toolCall,
					"DUPLICATE CALL BLOCKED: You are alternating between '" + toolCall.name()
							+ "' and a previous call without making progress. Both results are already in your "
							+ "conversation. Use the results you already received instead of calling again. "
							+ "If you need different information, call the tool with DIFFERENT arguments.");
		}
		return null;
	}

	/**
	 * Shared thread pool for concurrent tool execution.
	 */
	private static final ExecutorService TOOL_WORKERS = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "agent-tool-worker");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The notice with which the answer is requested again after a last reply without text.
	 */
	static final String FINAL_ANSWER_NOTICE =
		"[Framework notice] Your last reply contained no text: it called tools, and no tool can be "
			+ "called any more, so none of them ran. Write your final answer now, as text, from what "
			+ "you have: what you found, and what is still open and why.";

	/** Executes concurrency-safe tool calls in parallel. */
	private void executeConcurrent(
			List<ToolCall> batch,
			ToolContext context,
			Conversation conversation,
			AgentEventListener listener,
			String runId,
			int turn) {

		// Thread-bound bindings and the user's session are captured on the calling thread, since
		// worker threads do not inherit them.
		BindingSnapshot bindings = BindingSnapshot.capture();
		SubSessionContext userSession = ThreadContextManager.getSubSession();
		List<Future<ToolResultMessage>> futures = new ArrayList<>();

		for (ToolCall tc : batch) {
			// Duplicates are answered without running.
			ToolResultMessage duplicateResult = checkDuplicateToolCall(tc);
			if (duplicateResult != null) {
				futures.add(CompletableFuture.completedFuture(duplicateResult));
				continue;
			}
			// The worker runs with the caller's bindings and in the caller's session, if any.
			ComputationEx2<ToolResultMessage, RuntimeException, RuntimeException> job = () -> {
				try (BindingSnapshot.Established established = bindings.establish()) {
					// The established bindings are closed when the call ends, so nothing leaks
					// into the pooled thread's next task.
					return executeWithSecurityCheck(tc, context, listener, runId, turn);
				}
			};
			// Without a user session the job runs as a system interaction; the shared pool stays
			// the same either way.
			futures.add(TOOL_WORKERS.submit(
				() -> userSession != null
					? ThreadContextManager.inContext(userSession, job)
					: ThreadContextManager.inSystemInteraction(AgentLoop.class, job)));
		}

		// The loop waits for every future, so all results exist before any is added to the
		// conversation.
		List<ToolResultMessage> results = collectBatchResults(batch, futures, context);

		// Add in model's order, not completion order.
		for (int i = 0; i < batch.size(); i++) {
			conversation.add(results.get(i));
			reportResult(batch.get(i), results.get(i), listener, runId, turn,
					_turnDeniedCallIds);
		}
	}

	/**
	 * Collects results from concurrent futures, polling with a short timeout
	 * so that cancellation via flag or interrupt is detected promptly even when an
	 * individual tool call blocks.
	 *
	 * <p>
	 * The interrupt is consumed on first detection to prevent it from poisoning
	 * subsequent {@link Future#get(long, TimeUnit)} calls.
	 * </p>
	 *
	 * <p>Cancelled results are returned for all pending futures.</p>
	 */
	private static List<ToolResultMessage> collectBatchResults(List<ToolCall> batch,
			List<Future<ToolResultMessage>> futures, ToolContext context) {
		// Results are indexed like the batch, so every call gets exactly one result even when
		// cancelled.
		ToolResultMessage[] results = new ToolResultMessage[futures.size()];
		boolean abort = false;
		int remaining = futures.size();

		while (remaining > 0) {
			// Thread.interrupted clears the flag so later Future.get calls do not fail at once;
			// abort stays set for the rest of the loop.
			if (!abort && (context.cancellationToken().isCancelled() || Thread.interrupted())) {
				abort = true;
			}
			for (int i = 0; i < futures.size(); i++) {
				if (results[i] == null) {
					Future<ToolResultMessage> f = futures.get(i);
					if (abort) {
						// false lets running tools finish; their results are replaced by
						// "Cancelled." here anyway.
						f.cancel(false);
						results[i] = errorResult(batch.get(i), "Cancelled.");
						remaining--;
					} else {
						try {
							// The 200 ms wait per future keeps a cancellation noticed within a
							// fraction of a second even while a tool blocks.
							results[i] = f.get(200, TimeUnit.MILLISECONDS);
							remaining--;
						} catch (TimeoutException e) {
							// Expected: tool still running, loop back and re-check cancellation / interrupt.
						} catch (InterruptedException e) {
							// The interrupt is restored so executeToolCalls and the callers see
							// it.
							Thread.currentThread().interrupt();
							abort = true;
							f.cancel(false);
							results[i] = errorResult(batch.get(i), "Cancelled.");
							remaining--;
						} catch (CancellationException e) {
							results[i] = errorResult(batch.get(i), "Cancelled.");
							remaining--;
						} catch (ExecutionException e) {
							// Exceptions from the worker are unwrapped, so the model sees the
							// tool's own message.
							Throwable cause = e.getCause() != null ? e.getCause() : e;
							results[i] = errorResult(batch.get(i), "Concurrent execution failed: " + cause.getMessage());
							remaining--;
						}
					}
				}
			}
		}
		return Arrays.asList(results);
	}

	/** Marks a tool call as denied — the result must not be reported to the listener. */
	private void markDenied(String toolCallId) {
		// A denied call is also blocked, so its failure never rolls back the turn.
		_turnDeniedCallIds.add(toolCallId);
		_turnBlockedCallIds.add(toolCallId);
	}

	/**
	 * Full security-aware execution path for a single tool call.
	 *
	 * <p>
	 * Checks denial, availability, approval (session + UI), emits events,
	 * executes, and truncates output. Used by both sequential and
	 * concurrent paths.
	 * </p>
	 */
	private ToolResultMessage executeWithSecurityCheck(
			ToolCall toolCall,
			ToolContext context,
			AgentEventListener listener,
			String runId,
			int turn) {

		// A cancelled call is answered without any approval dialog or execution.
		if (context.cancellationToken().isCancelled()) {
			return errorResult(toolCall, "Cancelled.");
		}

		SecurityContext security = context.security();
		Tool tool = _registry.getTool(toolCall.name());

		// Deny via the permission filter.
		if (tool != null) {
			// The filter runs before approval, so a forbidden tool never reaches the user for
			// approval.
			ToolPermissionFilter filter = new ToolPermissionFilter(security);
			if (!filter.test(tool)) {
				String reason = filter.denialReason(tool);
				emit(listener, new AgentEvent.ToolCallDenied(runId, turn, now(),
						toolCall.id(), toolCall.name(), reason));
				markDenied(toolCall.id());
				return errorResult(toolCall, reason);
			}
		}

		// How the tool acts in this call; consulted for approval and for the transaction.
		ToolMode callMode = (tool != null)
				? ToolCatalog.callMode(tool, toolCall)
				: null;

		// A tool that cannot act in this run, or refuses this call, is not run.
		if (tool != null) {
			// The availability check runs first; the per-call refusal is asked only if the tool
			// can act at all.
			String refusal = unavailableOf(tool, toolCall, context);
			if (refusal == null) {
				refusal = refusalOf(tool, toolCall, context);
			}
			if (refusal != null) {
				// A refused call still gets a start event, so the listener can pair it with the
				// failure reported afterwards.
				emit(listener, new AgentEvent.ToolCallStarted(runId, turn, now(),
					toolCall.id(), toolCall.name(), toolCall.arguments(), callMode));
				_turnBlockedCallIds.add(toolCall.id());
				return errorResult(toolCall, refusal);
			}
		}

		// Request approval unless the tool is approved for the session.
		if (tool != null) {
			// The session shortcut emits an approval event with a fresh request id, although no
			// request was shown.
			if (_sessionApprovedTools.contains(tool.name())) {
				emit(listener, new AgentEvent.ApprovalResolved(runId, turn, now(),
				toolCall.id(), UUID.randomUUID().toString(), ApprovalOutcome.APPROVED_FOR_SESSION));
			} else {
				PermissionDecision decision = security.checkApproval(tool, toolCall);
				if (decision instanceof PermissionDecision.Denied denied) {
					String reason = denied.reason();
					emit(listener, new AgentEvent.ToolCallDenied(runId, turn, now(),
							toolCall.id(), toolCall.name(), reason));
					markDenied(toolCall.id());
					return errorResult(toolCall, reason);
				}
				if (decision instanceof PermissionDecision.NeedsApproval needsApproval) {
					Map<String, Object> parsedArgs;
					try {
						// Unparseable arguments are shown empty in the dialog; execution will
						// report their error.
						parsedArgs = ToolCatalog.parseJson(toolCall.arguments());
					} catch (IOException ex) {
						parsedArgs = Map.of();
					}

					String approvalRequestId = UUID.randomUUID().toString();
					ApprovalRequest request = new ApprovalRequest(
							approvalRequestId,
							tool.name(),
							toolCall.id(),
							parsedArgs,
							callMode,
							needsApproval.displayReason(),
							InteractionTimeoutService.approvalTimeout());

					emit(listener, new AgentEvent.ApprovalRequired(runId, turn, now(),
						toolCall.id(), approvalRequestId, toolCall.name(),
						toolCall.arguments(), request.displayReason(), callMode,
						request.timeout()));

					String interactionId = com.cyrarix.tl.ai.core.execution.InteractionRecorder.begin(
							context.executionHandle(),
							com.cyrarix.tl.ai.core.execution.AgentExecutionStore.InteractionType.APPROVAL,
							approvalRequestId, tool.name(), needsApproval.displayReason(), toolCall.arguments());

					// This call blocks until the user decides or the approval timeout passes.
					ApprovalResult result = context.approval().requestApproval(request);

					if (result instanceof ApprovalResult.Approved) {
						com.cyrarix.tl.ai.core.execution.InteractionRecorder.resolve(
								interactionId,
								com.cyrarix.tl.ai.core.execution.AgentExecutionStore.InteractionState.RESOLVED,
								ApprovalOutcome.APPROVED.name());
						emit(listener, new AgentEvent.ApprovalResolved(runId, turn, now(),
								toolCall.id(), approvalRequestId, ApprovalOutcome.APPROVED));
					} else if (result instanceof ApprovalResult.ApprovedForSession) {
						// Added before execution, so later calls of the same tool in this run and
						// session skip the dialog.
						_sessionApprovedTools.add(tool.name());
						com.cyrarix.tl.ai.core.execution.InteractionRecorder.resolve(
								interactionId,
								com.cyrarix.tl.ai.core.execution.AgentExecutionStore.InteractionState.RESOLVED,
								ApprovalOutcome.APPROVED_FOR_SESSION.name());
						emit(listener, new AgentEvent.ApprovalResolved(runId, turn, now(),
								toolCall.id(), approvalRequestId, ApprovalOutcome.APPROVED_FOR_SESSION));
					} else if (result instanceof ApprovalResult.Rejected rejected) {
						// The user's comment goes to the model, so it can adjust its next step.
						String feedback = rejected.userComment().isBlank()
								? "User denied tool '" + toolCall.name() + "'."
								: "User denied tool '" + toolCall.name() + "': " + rejected.userComment();
						com.cyrarix.tl.ai.core.execution.InteractionRecorder.resolve(
								interactionId,
								com.cyrarix.tl.ai.core.execution.AgentExecutionStore.InteractionState.RESOLVED,
								rejected.userComment().isBlank()
									? ApprovalOutcome.REJECTED.name()
									: ApprovalOutcome.REJECTED.name() + ": " + rejected.userComment());
						emit(listener, new AgentEvent.ApprovalResolved(runId, turn, now(),
								toolCall.id(), approvalRequestId, ApprovalOutcome.REJECTED));
						emit(listener, new AgentEvent.ToolCallDenied(runId, turn, now(),
								toolCall.id(), toolCall.name(), feedback));
						markDenied(toolCall.id());
						return errorResult(toolCall, feedback);
					} else if (result instanceof ApprovalResult.TimedOut) {
						String feedback = "Approval timed out for tool '" + toolCall.name() + "'.";
						com.cyrarix.tl.ai.core.execution.InteractionRecorder.resolve(
								interactionId,
								com.cyrarix.tl.ai.core.execution.AgentExecutionStore.InteractionState.TIMED_OUT,
								null);
						emit(listener, new AgentEvent.ApprovalResolved(runId, turn, now(),
								toolCall.id(), approvalRequestId, ApprovalOutcome.TIMED_OUT));
						emit(listener, new AgentEvent.ToolCallDenied(runId, turn, now(),
								toolCall.id(), toolCall.name(), feedback));
						markDenied(toolCall.id());
						return errorResult(toolCall, feedback);
					}

					// Approval may have taken a while; catch up with commits made meanwhile,
					// unless a call of this turn already ran.
					if (!_turnCallRan) {
						// Once a call of this turn has run, the view stays put so all calls of the
						// turn see one state.
						catchUpWithOtherCommits();
					}
				}
			}
		}

		// Emit start event.
		emit(listener, new AgentEvent.ToolCallStarted(runId, turn, now(),
				toolCall.id(), toolCall.name(), toolCall.arguments(), callMode));

		// The transaction opens after approval, so a denied call never opens one.
		ensureTransaction(callMode, context, listener, runId, turn);

		// Execute via the registry.
		// Each call threads a progress reporter through to the tool, which
		// emits ToolProgress events so long-running tools can signal activity.
		ProgressReporter progressReporter = message -> emit(listener,
				new AgentEvent.ToolProgress(runId, turn, now(),
					toolCall.id(), toolCall.name(), message));
		ToolContext execContext = context.withToolCallId(toolCall.id())
				.withProgressReporter(progressReporter);
		if (tool == null) {
			// Unknown tool: its failure does not count as a tool execution failure.
			_turnBlockedCallIds.add(toolCall.id());
		} else {
			_turnCallRan = true;
		}
		// The registry is trusted to turn exceptions into a Failed result; this method does not
		// catch them.
		ToolResultMessage result = _registry.execute(toolCall, execContext);

		// Truncate if needed.
		return truncateIfNeeded(result, listener, runId, turn);
	}

	/**
	 * Why the tool cannot act in this run, or {@code null} if it can.
	 */
	private static String unavailableOf(Tool tool, ToolCall toolCall, ToolContext context) {
		try {
			// An exception from the tool is turned into a refusal, so a broken tool stops itself
			// rather than the run.
			return tool.unavailableReason(context);
		} catch (RuntimeException ex) {
			// A tool that cannot answer is not run.
			Logger.warn("Tool '" + toolCall.name() + "' failed to say whether it can act, so it is not run.",
				ex, AgentLoop.class);
			return ("Tool '" + toolCall.name() + "' could not say whether it can act in this run: "
				+ ex.getMessage());
		}
	}

	/**
	 * Why this specific call is refused, or {@code null} if it is not.
	 *
	 * <p>
	 * The counterpart of {@link #unavailableOf} for the one specific call, judged by its
	 * arguments.
	 * </p>
	 */
	private static String refusalOf(Tool tool, ToolCall toolCall, ToolContext context) {
		Map<String, Object> arguments;
		try {
			// Parse errors return null here on purpose; execution reports them in the tool's own
			// error format.
			arguments = ToolCatalog.parseJson(toolCall.arguments());
		} catch (IOException | RuntimeException ex) {
			// Malformed arguments are left to fail during execution.
			return null;
		}
		try {
			// The context gets the call id, so the refusal check sees the same call context as the
			// execution would.
			return ToolExecutions.refusal(tool, arguments, context.withToolCallId(toolCall.id()));
		} catch (RuntimeException ex) {
			// A call that cannot be checked is refused.
			Logger.warn("Tool '" + toolCall.name() + "' failed to check a call, which is therefore refused.",
				ex, AgentLoop.class);
			return "Tool '" + toolCall.name() + "' could not check this call: " + ex.getMessage();
		}
	}

	/** Truncates oversized tool results to the configured character limit. */
	private ToolResultMessage truncateIfNeeded(
			ToolResultMessage result,
			AgentEventListener listener,
			String runId,
			int turn) {

		if (result.state() instanceof ToolState.Completed completed) {
			return truncateCompleted(result, completed, listener, runId, turn);
		}
		if (result.state() instanceof ToolState.Failed failed) {
			return truncateFailed(result, failed, listener, runId, turn);
		}
		return result;
	}

	/**
	 * Truncates a {@link ToolState.Completed} result.
	 *
	 * <p>
	 * Applies the truncation budget to the {@code result} string AND each
	 * {@link TextContent} part in {@code content}.
	 * </p>
	 */
	private ToolResultMessage truncateCompleted(
			ToolResultMessage result,
			ToolState.Completed completed,
			AgentEventListener listener,
			String runId,
			int turn) {

		String text = completed.result();
		// Per-tool hint, when set, overrides the loop cap.
		int limit = (completed.truncationHint() > 0) ? completed.truncationHint() : _maxResultChars;
		// The result string and each text part are checked against the limit independently.
		boolean partsOver = completed.content().stream()
				.anyMatch(part -> part instanceof TextContent tc && tc.text().length() > limit);
		if (text.length() <= limit && !partsOver) {
			return result;
		}

		// Example: limit 20,000 and 50,000 characters keep 10,000 from each end and report 30,000
		// dropped.
		String truncated = (text.length() <= limit) ? text : truncateToBudget(text, limit);
		emit(listener, new AgentEvent.ToolCallResultTruncated(runId, turn, now(),
				result.toolCallId(), result.toolName(), text.length(), truncated.length()));
		return new ToolResultMessage(
				result.id(),
				result.timestamp(),
				result.toolCallId(),
				result.toolName(),
				new ToolState.Completed(
						truncated,
						completed.startTime(),
						completed.endTime(),
						false,
						completed.summary(),
						-1,
						truncateTextParts(completed.content(), limit)));
	}

	/** Truncates a {@link ToolState.Failed} result's error text. */
	private ToolResultMessage truncateFailed(
			ToolResultMessage result,
			ToolState.Failed failed,
			AgentEventListener listener,
			String runId,
			int turn) {

		String text = failed.error();
		// Failed results always use the loop cap, because Failed carries no hint.
		if (text.length() <= _maxResultChars) {
			return result;
		}

		String truncated = truncateToBudget(text, _maxResultChars);
		emit(listener, new AgentEvent.ToolCallResultTruncated(runId, turn, now(),
				result.toolCallId(), result.toolName(), text.length(), truncated.length()));
		return new ToolResultMessage(
				result.id(),
				result.timestamp(),
				result.toolCallId(),
				result.toolName(),
				new ToolState.Failed(truncated, failed.startTime(), failed.endTime(), failed.synthetic()));
	}

	/**
	 * Applies head-and-tail text truncation to each {@link TextContent} part.
	 */
	private static List<ContentPart> truncateTextParts(List<ContentPart> content, int limit) {
		if (content.isEmpty()) {
			return content;
		}
		List<ContentPart> result = new ArrayList<>(content.size());
		for (ContentPart part : content) {
			if (part instanceof TextContent tc && tc.text().length() > limit) {
				result.add(new TextContent(truncateToBudget(tc.text(), limit)));
			} else {
				result.add(part);
			}
		}
		return result;
	}

	/**
	 * Truncates text to fit the character budget, keeping head and tail with a
	 * marker in between.
	 */
	private static String truncateToBudget(String text, int limit) {
		// Example: limit 20,000 on 50,000 characters keeps 10,000 + 10,000 and drops 30,000; an
		// odd limit of 5 keeps 2 + 2. The result is a little longer than the limit because of the
		// marker.
		int halfBudget = limit / 2;
		String head = text.substring(0, halfBudget);
		String tail = text.substring(text.length() - halfBudget);
		int droppedChars = text.length() - head.length() - tail.length();
		return head + "\n\n[... " + droppedChars + " chars truncated ...]\n\n" + tail;
	}

	/** Creates an error result for failed, security-denied, or cancelled tool executions. */
	private static ToolResultMessage errorResult(ToolCall toolCall, String error) {
		// Start and end are the same instant, so the reported duration of such results is zero.
		Instant now = Instant.now();
		return new ToolResultMessage(
				UUID.randomUUID().toString(),
				now,
				toolCall.id(),
				toolCall.name(),
				new ToolState.Failed(error, now, now));
	}

	private static void reportResult(
			ToolCall toolCall, ToolResultMessage result,
			AgentEventListener listener, String runId, int turnNumber,
			Set<String> deniedCallIds) {

		// Denied tool calls must not be reported to the listener.
		if (deniedCallIds.contains(toolCall.id())) {
			return;
		}

		if (result.state() instanceof ToolState.Failed failed) {
			Duration d = Duration.between(failed.startTime(), failed.endTime());
			emit(listener, new AgentEvent.ToolCallFailed(runId, turnNumber, now(),
					toolCall.id(), toolCall.name(), failed.error(), d));
		} else if (result.state() instanceof ToolState.Completed completed) {
			Duration d = Duration.between(completed.startTime(), completed.endTime());
			emit(listener, new AgentEvent.ToolCallCompleted(runId, turnNumber, now(),
					toolCall.id(), toolCall.name(), completed.result(), d));
		}
	}

	/**
	 * Calls the LLM provider and collects the complete response, retrying on rate limits and
	 * overload.
	 *
	 * <p>
	 * Uses {@link LLMProvider#stream(ProviderRequest, StreamHandler)} and collects
	 * the streaming events into a {@link AssistantMessage}. The
	 * {@link StreamHandler#cancellation()} bridges the run's {@link CancellationToken}
	 * to the provider so that in-flight HTTP streams can be aborted mid-flight.
	 * </p>
	 *
	 * @throws ProviderException
	 *         if the provider encounters an error (auth, rate limit, etc.);
	 *                           the caller decides whether and how to recover.
	 */
	private AssistantMessage callProvider(
			Conversation conversation,
			ToolContext context,
			AgentEventListener listener,
			String runId,
			int turn) throws ProviderException {

		// A negative setting counts as zero, which turns off all retries.
		int maxRetries = Math.max(0, _config.maxRetries());
		// A rate limit is waited out only when no fallback model follows in the chain.
		boolean fallbackAhead = _chainIndex < _failoverChain.size() - 1;
		long waitedMs = 0;

		for (int attempt = 0;; attempt++) {
			try {
				return callProviderOnce(conversation, context, listener, runId, turn);
			} catch (ProviderException e) {
				boolean retryable = e.kind() == ProviderException.Kind.RATE_LIMITED
						|| e.kind() == ProviderException.Kind.OVERLOADED;
				// With zero retries even a rate limit is not waited out.
				if (!retryable || maxRetries == 0) {
					throw e;
				}
				// A rate limit without fallback is waited out within the rate limit window,
				// regardless of the retry count; everything else is retried at most maxRetries times.
				boolean waitOut = e.kind() == ProviderException.Kind.RATE_LIMITED && !fallbackAhead;
				// Waiting out is bounded by time, not by attempts; everything else stops after
				// maxRetries.
				if (!waitOut && attempt >= maxRetries) {
					throw e;
				}

				// Long.MAX_VALUE means the pause is bounded only by the 30-second cap of
				// retryWait.
				long windowMs = waitOut ? rateLimitWaitMs() : Long.MAX_VALUE;
				long waitMs = retryWait(attempt, e.retryAfter(), waitedMs, windowMs);
				if (waitMs <= 0) {
					// The wait window is used up.
					throw e;
				}
				// Only waits that actually happen add to the total, so the window is spent exactly
				// once.
				waitedMs += waitMs;
				emit(listener, new AgentEvent.RetryScheduled(runId, turn, now(), e.kind().name(),
					attempt + 1, waitMs));
				// backoff throws the same exception when cancelled, so cancellation ends the run
				// as ABORTED via stopReasonFor.
				backoff(waitMs, context, e);
			}
		}
	}

	/**
	 * The pause before the next repetition after a transient failure.
	 *
	 * <p>
	 * Starts with the pause the provider asked for, or {@link #BASE_BACKOFF_MS}, and doubles it
	 * per attempt up to half a minute; never shorter than the asked pause, and never longer than
	 * what remains of the window.
	 * </p>
	 *
	 * <p>package-private for unit-testing</p>
	 *
	 * @param attempt
	 *        The number of the pause in a row, starting at {@code 0}.
	 * @param retryAfter
	 *        The pause the provider asked for; may be {@code null}.
	 * @param waitedMs
	 *        The time already waited.
	 * @param windowMs
	 *        What could be waited in total; {@link Long#MAX_VALUE} for no limit.
	 * @return The pause in milliseconds; {@code 0}, if the window is already filled.
	 */
	static long retryWait(int attempt, Duration retryAfter, long waitedMs, long windowMs) {
		// Example: a window of 180,000 ms with 175,000 ms waited leaves 5,000 ms, which caps any
		// pause.
		long remaining = windowMs - waitedMs;
		if (remaining <= 0) {
			return 0;
		}
		long asked = (retryAfter == null) ? 0 : Math.max(0, retryAfter.toMillis());
		// Double the provider's pause, or the base pause when there is none; the doubling stops at
		// half a minute.
		long backoff = asked > 0 ? asked : BASE_BACKOFF_MS;
		// Example without a provider pause: attempts 0, 1, 2 give 1,000, 2,000 and 4,000 ms; from
		// attempt 5 on, the pause is 30,000 ms.
		for (int n = 0; n < attempt && backoff < 30_000; n++) {
			backoff *= 2;
		}
		// Example: an asked pause of 20 s at attempt 1 doubles to 40 s, is capped to 30 s, and
		// stays 30 s; an asked 45 s is kept as 45 s, since the asked pause is the minimum.
		long waitMs = Math.max(Math.min(backoff, 30_000), asked);
		return Math.min(waitMs, remaining);
	}

	/**
	 * How long a rate limit may be waited out in total, in milliseconds.
	 *
	 * <p>
	 * Taken from the {@link LLMProviderService}, 180 seconds when the service is not active.
	 * </p>
	 */
	private static long rateLimitWaitMs() {
		LLMProviderService service = LLMProviderService.Module.INSTANCE.isActive()
			? LLMProviderService.getInstance() : null;
		int seconds = (service != null) ? service.rateLimitWaitSeconds() : 180;
		// A negative setting counts as zero, so rate limits are then not waited out at all.
		return Math.max(0, seconds) * 1000L;
	}

	/**
	 * Initial waiting for {@link #retryWait}: the pause before a first repetition.
	 */
	private static final long BASE_BACKOFF_MS = 1_000;

	/**
	 * How often a pause checks for cancellation.
	 */
	private static final long BACKOFF_POLL_MS = 250;

	/**
	 * Tells the run in its last turn that no tool may be called any more.
	 *
	 * <p>
	 * Only when the run has more than one turn.
	 * </p>
	 *
	 * @return
	 *         Whether the given turn is the run's last.
	 */
	private boolean announceFinalTurn(Conversation conversation, int turn, int maxTurns, AgentEventListener listener,
			String runId) {
		// A one-turn run gets no notice and keeps its tools, since its only turn is also its
		// first.
		if (turn != maxTurns || maxTurns <= 1) {
			return false;
		}
		String notice = String.format(FINAL_TURN_NOTICE_TURNS, Integer.valueOf(maxTurns));
		Logger.info("Run " + runId + " turn " + turn + " is its last (" + StopReason.MAX_TURNS
			+ "): no tool may be called.", AgentLoop.class);
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(),
			List.of(new TextContent(notice)), UserMessage.Origin.FRAMEWORK));
		emit(listener, new AgentEvent.FinalTurnRequested(runId, turn, now(), notice));
		// Disable tools for the request of this turn.
		_finalTurn = true;
		return true;
	}

	/**
	 * Asks for the answer after the last reply at the run's limit held no text.
	 *
	 * @return
	 *        The notice added, so that it can be taken back out of the conversation if the
	 *        request fails.
	 */
	private static UserMessage askForFinalAnswer(Conversation conversation, String runId, int turn) {
		Logger.info("Run " + runId + " turn " + turn + ": the last reply at the run's limit held no "
				+ "text; asking once more for the answer.", AgentLoop.class);
		UserMessage notice = new UserMessage(UUID.randomUUID().toString(), Instant.now(),
				List.of(new TextContent(FINAL_ANSWER_NOTICE)), UserMessage.Origin.FRAMEWORK);
		// The notice is kept so that withdrawFinalAnswerRequest can remove exactly this message if
		// the request fails.
		conversation.add(notice);
		ConversationLogListener log = ConversationLogListenerBinding.getListener();
		if (log != null) {
			log.recordContinuationRequested(FINAL_ANSWER_NOTICE);
		}
		return notice;
	}

	/**
	 * Takes the request for the final answer back out of the conversation after it failed, if it
	 * is still the last message.
	 */
	private static void withdrawFinalAnswerRequest(Conversation conversation, UserMessage request,
			ProviderException e, String runId) {
		Logger.info("Run " + runId + ": asking once more for the answer failed (" + e.getMessage()
			+ "); the run ends at its limit with its last reply.", AgentLoop.class);
		List<Message> messages = conversation.messages();
		int last = messages.size() - 1;
		// Removed only when it is still the last message, compared by id, so no later message is
		// lost.
		if (last >= 0 && messages.get(last).id().equals(request.id())) {
			conversation.replaceRange(last, last + 1, List.of());
		}
	}

	/**
	 * The reply without its tool calls, which may not run in the last turn.
	 */
	private static AssistantMessage withoutToolCalls(AssistantMessage reply, String runId) {
		List<ContentPart> kept = reply.content().stream()
			.filter(part -> !(part instanceof ToolCall))
			.toList();
		// Unchanged replies are returned as the same object.
		if (kept.size() == reply.content().size()) {
			return reply;
		}
		Logger.info("Run " + runId + ": the last reply called "
			+ (reply.content().size() - kept.size())
			+ " tool(s) although none may be called; they are dropped.", AgentLoop.class);
		return new AssistantMessage(reply.id(), reply.timestamp(), kept, reply.usage(), reply.finishReason());
	}

	/** Resets the per-run state, starting again with the configured model and provider. */
	private void beginRun() {
		_finalTurn = false;
		// A previous run may have fallen over to another model.
		_config = _configuredParams;
		_provider = _configuredProvider;
		_chainIndex = 0;
		_activeIndex = 0;
		_activeProviderName = null;
		_skipped.clear();
		_announcedSkips = 0;
		// Resolved after _config is reset, so the chain belongs to the configured model.
		_failoverChain = resolveFailoverChain();
	}

	/** The slots the run works through, starting with the model it was started with. */
	private List<ModelTarget> resolveFailoverChain() {
		LLMProviderService service = LLMProviderService.getInstance();
		List<ModelTarget> chain = (service == null)
			? List.of()
			: service.failoverChain(_config.model(), null);
		// Without a service or a configured chain, the chain holds just the configured model, so
		// callRouted never falls over.
		return chain.isEmpty() ? List.of(new ModelTarget(_config.model(), null)) : chain;
	}

	/**
	 * Calls the provider, and falls over onto the next slot of the chain for as long as the
	 * slots fail.
	 *
	 * <p>
	 * Slots marked unavailable are passed over; failures that do not mark a model unavailable are
	 * thrown directly.
	 * </p>
	 *
	 * @param call
	 *        One request against the provider that is in force.
	 */
	private AssistantMessage callRouted(ProviderCall call, ToolContext context, AgentEventListener listener,
			String runId, int turn) throws ProviderException {
		List<ModelTarget> chain = _failoverChain;
		if (chain.size() <= 1) {
			// A single slot bypasses health checks and fall-over entirely.
			return call.call();
		}
		ModelAvailability health = LLMProviderService.getInstance().modelHealth();
		// The token ties health claims and failure reports to this run's turn, so one turn is not
		// counted twice for the same model.
		String turnToken = ModelAvailability.turnToken(runId, turn);
		ProviderException pending = null;
		// _chainIndex carries over between turns, so once a slot failed, later turns of the run
		// start at the slot that worked.
		while (_chainIndex < chain.size()) {
			ModelTarget target = chain.get(_chainIndex);
			// A model that is marked unavailable is skipped without a request; skip moves
			// _chainIndex on, so the loop always ends.
			if (!health.claim(target.model(), turnToken)) {
				ModelHealthMark mark = health.mark(target.model());
				skip(target, (mark == null) ? "marked unavailable" : mark.reason(), runId);
				continue;
			}
			// Switching happens only when the slot differs from the active one; a failed switch
			// has already skipped the slot.
			if (_chainIndex != _activeIndex && !activate(target, context, listener, runId, turn)) {
				continue;
			}
			try {
				return call.call();
			} catch (ProviderException e) {
				// A cancellation never counts against the model's health and never moves down the
				// chain.
				if (context.cancellationToken().isCancelled() || Thread.currentThread().isInterrupted()) {
					throw e;
				}
				// Failure kinds without a health cause, such as a rejected request, are thrown at
				// once without trying the next model.
				if (ModelAvailability.causeOf(e.kind()) == null) {
					// A rejected request gets no better from a different model.
					throw e;
				}
				health.reportFailure(target.model(), e.kind(), e.getMessage(), turnToken);
				pending = e;
				skip(target, e.kind().name() + (((e.getMessage() == null) || e.getMessage().isBlank())
					? "" : (": " + e.getMessage())), runId);
			}
		}
		if (pending != null) {
			String detail = (pending.getMessage() == null) ? "" : (pending.getMessage() + " ");
			// The last failure's kind and status are kept, so stopReasonFor still classifies it,
			// with the list of skipped models added to the message.
			throw new ProviderException(pending.kind(), pending.statusCode(),
				detail + exhausted(chain), pending.retryAfter(), pending.requestId(),
				pending.getCause());
		}
		// Reached when every slot was skipped without a request.
		throw new ProviderException(ProviderException.Kind.UNKNOWN, -1, exhausted(chain));
	}

	/** The message with which the run reports that all models failed it. */
	private String exhausted(List<ModelTarget> chain) {
		// The first slot names the chain, which is the model the run was configured with.
		return "No model of the failover chain of '" + chain.get(0).label()
			+ "' could serve this run: " + String.join("; ", _skipped) + ".";
	}

	private void skip(ModelTarget target, String reason, String runId) {
		_skipped.add(target.label() + " - " + reason);
		Logger.warn("Run " + runId + " passes over model '" + target.label() + "': " + reason,
			AgentLoop.class);
		// Every skip advances the chain by exactly one slot.
		_chainIndex++;
	}

	/**
	 * Switches over onto the slot, with its provider and model.
	 *
	 * @return Whether the run can continue with it.
	 */
	private boolean activate(ModelTarget target, ToolContext context, AgentEventListener listener,
			String runId, int turn) {
		LLMProviderService service = LLMProviderService.getInstance();
		LLMProvider provider;
		try {
			provider = service.buildProvider(target.model(), target.provider());
		} catch (RuntimeException ex) {
			skip(target, "no provider could be built: " + ex.getMessage(), runId);
			return false;
		}
		// Read before _activeIndex changes, so the event names the model being left.
		String from = _failoverChain.get(_activeIndex).label();
		String providerId = service.getProviderId(target.model(), target.provider());
		ModelInfo info = service.getModel(target.model());
		// The limits and options were derived from the previous model; adapt them to the new one.
		int maxOutput = _config.maxOutputTokens();
		int contextWindow = _config.contextWindowTokens();
		// A catalog limit of 0 means unknown and leaves the previous limit in force.
		if (info != null && info.limits().maxOutput() > 0) {
			maxOutput = Math.min(maxOutput, info.limits().maxOutput());
		}
		if (info != null && info.limits().contextWindow() > 0) {
			contextWindow = Math.min(contextWindow, info.limits().contextWindow());
		}
		_config = _config.withModel(target.model(), maxOutput, contextWindow,
			ModelOptions.forTarget(_config.modelOptions(), providerId, info));
		_provider = provider;
		_activeProviderName = target.provider();
		_activeIndex = _chainIndex;
		context.executionHandle().setModel(target.model(), providerId);
		// Only skips not yet announced go into this event, so each reason is reported once.
		List<String> announce = _skipped.subList(_announcedSkips, _skipped.size());
		String reason = announce.isEmpty() ? "the previous model was not available"
			: String.join("; ", announce);
		_announcedSkips = _skipped.size();
		Logger.info("Run " + runId + " continues on model '" + target.label() + "' instead of '"
			+ from + "': " + reason, AgentLoop.class);
		emit(listener, new AgentEvent.ModelSwitched(runId, turn, now(), from, target.label(), reason));
		return true;
	}

	/**
	 * Waits out the pause, but stops early on cancellation.
	 *
	 * @param waitMs The length of the pause.
	 * @param pending The failure thrown when the pause was cancelled.
	 */
	private static void backoff(long waitMs, ToolContext context, ProviderException pending)
			throws ProviderException {
		// Returns true when cancelled during the pause.
		if (context.cancellationToken().sleepCancellably(waitMs, BACKOFF_POLL_MS)) {
			throw pending;
		}
	}

	/**
	 * A single request against the provider, without retries.
	 */
	private AssistantMessage callProviderOnce(
			Conversation conversation,
			ToolContext context,
			AgentEventListener listener,
			String runId,
			int turn) throws ProviderException {

		// Make sure the turn context is in the conversation.
		ensureTurnContext(conversation);

		// Filter tools based on security context (UI hiding).
		Predicate<Tool> toolFilter = ToolPermissionFilter.offeredIn(context);
		List<ToolSchema> filteredTools = _registry.toolSchemas(toolFilter);
		// The stable count cannot exceed the number of tools actually offered.
		int stableToolCount = Math.min(_registry.stableToolCount(toolFilter), filteredTools.size());
		List<String> loadedSkills = _registry.loadedSkills();

		if (Logger.isDebugEnabled(AgentLoop.class)) {
			List<String> toolNames = filteredTools.stream()
					.map(ToolSchema::name)
					.toList();
			Logger.debug("run=" + runId + " turn=" + turn
					+ " PROVIDER_REQUEST tools=" + filteredTools.size()
					+ " messages=" + conversation.messages().size()
					+ " toolNames=" + toolNames, AgentLoop.class);
		}

		// The context composition is reported from exactly what enters the request.
		String systemPrompt = systemPrompt();
		// The history is sanitised for the active provider, which after a fall-over may differ
		// from the configured one.
		List<Message> history = MessageHistorySanitizer.forProvider(conversation.messages(), providerId());
		emit(listener, contextComposition(runId, turn, systemPrompt, filteredTools, history, loadedSkills));

		ProviderRequest request = new ProviderRequest(
				_config.model(),
				systemPrompt,
				history,
				filteredTools,
				_config.maxOutputTokens(),
				_config.modelOptions(),
				_config.responseFormat(),
				_finalTurn ? ToolChoice.NONE : _config.toolChoice(),
				Duration.ofSeconds(_config.timeoutSeconds()),
				stableToolCount);

		ResponseCollector collector = new ResponseCollector(listener, runId, turn, context.cancellationToken());
		long startNanos = System.nanoTime();
		try {
			// The collector sees the run's cancellation token, so an aborted run can stop the
			// stream mid-flight.
			_provider.stream(request, collector);
		} finally {
			long highestLevelNanos = System.nanoTime() - startNanos;
			if (Logger.isDebugEnabled(AgentLoop.class)) {
				Logger.debug("run=" + runId + " turn=" + turn
						+ " PROVIDER_MS ms=" + highestLevelNanos / 1_000_000, AgentLoop.class);
			}
		}
		// Stream errors and missing completion events surface only here, after the stream ends.
		return collector.toAssistantMessage();
	}

	private static AgentEvent.ContextComposition contextComposition(String runId, int turn,
			String systemPrompt, List<ToolSchema> tools, List<Message> messages, List<String> loadedSkills) {
		TokenEstimator estimator = CONTEXT_ESTIMATOR;
		int toolTokens = 0;
		for (ToolSchema tool : tools) {
			toolTokens += estimator.estimateText(tool.name())
					+ estimator.estimateText(tool.description())
					+ estimator.estimateJson(tool.inputSchemaJson());
		}
		int toolResultTokens = 0;
		for (Message message : messages) {
			if (message instanceof ToolResultMessage) {
				// Tool results are counted both here and in the message total, so this number is a
				// part of that total.
				toolResultTokens += estimator.estimateTokens(message);
			}
		}
		return new AgentEvent.ContextComposition(runId, turn, now(),
				estimator.estimateText(systemPrompt), toolTokens,
				estimator.estimateTokens(messages), toolResultTokens,
				tools.size(), loadedSkills);
	}

	/**
	 * Reports the composed environment once at the beginning of the run, if there is one.
	 */
	private void emitEnvironment(AgentEventListener listener, String runId) {
		String environment = _config.environment();
		if (environment == null || environment.isBlank()) {
			return;
		}
		emit(listener, new AgentEvent.EnvironmentComposed(runId, 0, now(), environment));
	}

	/**
	 * Reports the composed turn context once at the beginning of the run, if there is one.
	 */
	private void emitTurnContext(AgentEventListener listener, String runId) {
		String turnContext = _config.turnContext();
		if (turnContext == null || turnContext.isBlank()) {
			return;
		}
		emit(listener, new AgentEvent.TurnContextComposed(runId, 0, now(), turnContext));
	}

	/**
	 * Puts the turn context into the conversation, unless a user message already carries it.
	 *
	 * <p>
	 * It is prepended to the newest user message; without any user message, it is added as a
	 * framework message of its own.
	 * </p>
	 */
	private void ensureTurnContext(Conversation conversation) {
		String block = _config.turnContext();
		if (block == null || block.isBlank()) {
			return;
		}
		List<Message> messages = conversation.messages();
		int newestUser = -1;
		for (int i = messages.size() - 1; i >= 0; i--) {
			// Searching from the newest message, it returns as soon as any user message already
			// holds the block, so it is added at most once.
			if (!(messages.get(i) instanceof UserMessage user)) {
				continue;
			}
			if (carries(user, block)) {
				return; // Already present.
			}
			if (newestUser < 0) {
				newestUser = i;
			}
		}
		if (newestUser < 0) {
			// No user message in the conversation: add the block as framework message.
			conversation.add(new UserMessage(UUID.randomUUID().toString(), now(),
				List.of(new TextContent(block)), UserMessage.Origin.FRAMEWORK));
			return;
		}
		// The block is put in front of the newest user message's content, keeping its id, time and
		// origin.
		UserMessage target = (UserMessage) messages.get(newestUser);
		List<ContentPart> content = new ArrayList<>(target.content().size() + 1);
		content.add(new TextContent(block));
		content.addAll(target.content());
		conversation.replaceRange(newestUser, newestUser + 1,
			List.of(new UserMessage(target.id(), target.timestamp(), content, target.origin())));
	}

	private static boolean carries(UserMessage message, String block) {
		for (ContentPart part : message.content()) {
			// Only an exactly equal text part counts; a changed turn context is added again.
			if (part instanceof TextContent text && block.equals(text.text())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the system prompt of the run.
	 *
	 * <p>
	 * Always carries the {@link UntrustedEnvelope standing rule} in addition to the configured
	 * system prompt.
	 * </p>
	 */
	private String systemPrompt() {
		// The standing rule is added on every request, also after a fall-over changed _config.
		return UntrustedEnvelope.withStandingRule(_config.systemPrompt());
	}

	/**
	 * Internal {@link StreamHandler} that collects streaming events into an
	 * {@link AssistantMessage} and forwards events to the {@link AgentEventListener}.
	 */
	private static class ResponseCollector implements StreamHandler {

		private final AgentEventListener _listener;

		private final String _runId;

		private final int _turnNumber;

		private final CancellationToken _cancellation;

		/**
		 * These fields are filled from the single MessageComplete event; a later one would
		 * overwrite them.
		 */
		private String _id;

		private String _finishReason;

		private TokenUsage _usage;

		private List<ContentPart> _content;

		private ProviderException _streamError;

		ResponseCollector(AgentEventListener listener, String runId, int turnNumber, CancellationToken cancellation) {
			_listener = listener;
			_runId = runId;
			_turnNumber = turnNumber;
			_cancellation = cancellation;
		}

		@Override
		public CancellationToken cancellation() {
			return _cancellation;
		}

		@Override
		public void onEvent(StreamEvent event) {
			if (event instanceof StreamEvent.TextDelta delta) {
				_listener.onEvent(new AgentEvent.TextDelta(_runId, _turnNumber, Instant.now(), delta.text()));
			} else if (event instanceof StreamEvent.ThinkingDelta thinking) {
				_listener.onEvent(new AgentEvent.ThinkingDelta(_runId, _turnNumber, Instant.now(), thinking.text()));
			} else if (event instanceof StreamEvent.MessageComplete complete) {
				_id = complete.id();
				_finishReason = complete.finishReason();
				_usage = complete.usage();
				_content = complete.content();
			} else if (event instanceof StreamEvent.Error error) {
				// The status is 0 because a stream error event carries none; the kind decides
				// retries and fall-over.
				_streamError = new ProviderException(error.kind(), 0, error.message());
			}
			// ToolCallStart and ToolCallDelta are not forwarded to the listener.
		}

		/**
		 * Returns the collected assistant message.
		 *
		 * @throws ProviderException if the stream reported an error event
		 * @throws IllegalStateException if no {@link StreamEvent.MessageComplete} was received
		 */
		AssistantMessage toAssistantMessage() throws ProviderException {
			// A stream error wins even when a complete message was received too.
			if (_streamError != null) {
				throw _streamError;
			}
			if (_content == null) {
				throw new IllegalStateException("No MessageComplete event received.");
			}
			return new AssistantMessage(
					_id != null && !_id.isEmpty() ? _id : UUID.randomUUID().toString(),
					Instant.now(),
					_content,
					_usage,
					_finishReason != null ? _finishReason : "unknown");
		}
	}
}
