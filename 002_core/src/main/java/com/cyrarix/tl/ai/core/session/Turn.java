package com.cyrarix.tl.ai.core.session;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;

import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.tool.api.ReadSource;

/**
 * One exchange in the {@link ConversationLog}: what the user said and what the agent did and
 * answered.
 *
 * <p>
 * A turn is changed from the run's thread and from the threads of its subagents, so every access
 * is synchronized.
 * </p>
 */
public class Turn {

	private String _id;

	private int _turnNumber;

	private Instant _timestamp;

	private String _model;

	private String _provider;

	private TokenUsage _usage = TokenUsage.EMPTY;

	private TokenUsage _lastIterationUsage;

	private String _turnContext;

	private AgentEvent.ContextComposition _contextComposition;

	private String _contentHtml;

	private List<ReadSource> _sources = new ArrayList<>();

	private List<Part> _userParts = new ArrayList<>();

	private final List<Part> _assistantParts = new ArrayList<>();

	/**
	 * Creates a turn with the given number.
	 */
	public Turn(int turnNumber) {
		this(UUID.randomUUID().toString(), turnNumber, Instant.now());
	}

	/**
	 * Creates a turn as read from a stored transcript.
	 */
	public Turn(String id, int turnNumber, Instant timestamp) {
		_id = id;
		_turnNumber = turnNumber;
		_timestamp = timestamp;
	}

	/** The id of the turn. */
	public String id() {
		return _id;
	}

	/** The number of the turn in its log, from 1. */
	public int turnNumber() {
		return _turnNumber;
	}

	/** When the turn started. */
	public Instant timestamp() {
		return _timestamp;
	}

	/** The model that answered. */
	public synchronized String model() {
		return _model;
	}

	/** @see #model() */
	public synchronized void setModel(String model) {
		_model = model;
	}

	/** The provider of the model. */
	public synchronized String provider() {
		return _provider;
	}

	/** @see #provider() */
	public synchronized void setProvider(String provider) {
		_provider = provider;
	}

	/** The tokens the turn used. */
	public synchronized TokenUsage usage() {
		return _usage;
	}

	/** @see #usage() */
	public synchronized void setUsage(TokenUsage usage) {
		_usage = usage == null ? TokenUsage.EMPTY : usage;
	}

	/**
	 * Adds the tokens of one request to the turn's usage; they are also the usage of the last
	 * request.
	 */
	public synchronized void addUsage(TokenUsage usage) {
		if (usage == null) {
			return;
		}
		_usage = _usage.add(usage);
		_lastIterationUsage = usage;
	}

	/** The tokens of the last request of the turn, or {@code null}. */
	public synchronized TokenUsage lastIterationUsage() {
		return _lastIterationUsage;
	}

	/** @see #lastIterationUsage() */
	public synchronized void setLastIterationUsage(TokenUsage usage) {
		_lastIterationUsage = usage;
	}

	/** The context given to the model with the user's message, or {@code null}. */
	public synchronized String turnContext() {
		return _turnContext;
	}

	/** @see #turnContext() */
	public synchronized void setTurnContext(String turnContext) {
		_turnContext = turnContext;
	}

	/** How the context of the model's last request was made up, or {@code null}. */
	public synchronized AgentEvent.ContextComposition contextComposition() {
		return _contextComposition;
	}

	/** @see #contextComposition() */
	public synchronized void setContextComposition(AgentEvent.ContextComposition composition) {
		_contextComposition = composition;
	}

	/** The answer rendered as HTML, or {@code null}. */
	public synchronized String contentHtml() {
		return _contentHtml;
	}

	/** @see #contentHtml() */
	public synchronized void setContentHtml(String html) {
		_contentHtml = html;
	}

	/** The sources read in this turn. */
	public synchronized List<ReadSource> sources() {
		return List.copyOf(_sources);
	}

	/** @see #sources() */
	public synchronized void setSources(List<ReadSource> sources) {
		_sources = new ArrayList<>(sources);
	}

	/** What the user said. */
	public synchronized List<Part> userParts() {
		return List.copyOf(_userParts);
	}

	/** @see #userParts() */
	public synchronized void setUserParts(List<Part> parts) {
		_userParts = new ArrayList<>(parts);
	}

	/** What the agent did and answered, in order. A snapshot. */
	public synchronized List<Part> assistantParts() {
		return List.copyOf(_assistantParts);
	}

	/** Adds a part to what the agent did. */
	public synchronized void addAssistantPart(Part part) {
		_assistantParts.add(part);
	}

	/**
	 * The part with the given id among the user's and the agent's parts, or {@code null}.
	 */
	public synchronized Part findPart(String id) {
		for (Part part : _assistantParts) {
			if (part.id().equals(id)) {
				return part;
			}
		}
		for (Part part : _userParts) {
			if (part.id().equals(id)) {
				return part;
			}
		}
		return null;
	}

	/**
	 * Replaces the part with the given id; nothing happens if there is none.
	 */
	public synchronized void updatePart(String id, Part replacement) {
		UnaryOperator<Part> replace = part -> part.id().equals(id) ? replacement : part;
		_assistantParts.replaceAll(replace);
		_userParts.replaceAll(replace);
	}
}
