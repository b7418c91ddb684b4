package com.cyrarix.tl.ai.core.scripting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentResult;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TopLogicSecurityContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalResult;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.InteractionRecorder;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.InteractionRequest;
import com.cyrarix.tl.ai.core.execution.model.UserMemory;
import com.cyrarix.tl.ai.core.memory.SummarizingStrategy;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ResponseFormat;
import com.cyrarix.tl.ai.core.provider.health.ModelHealthMark;
import com.cyrarix.tl.ai.core.research.ResearchReport;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.RunEntryPoint;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.security.RunSecurity;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.ConversationLogReplay;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.session.persist.ConversationLogSerializer;
import com.cyrarix.tl.ai.core.tools.model.TidResolver;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.util.Resources;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.error.TopLogicException;

/**
 * TL-Script functions of the agent module: {@code research(question, effort, owner)} starts a
 * research run that nobody watches, {@code chat(prompt, agent, session)} a turn of the person's chat,
 * whose requests {@code answerAgentRequest(request, answer)} answers, and {@code agentRunResult(handle)}
 * gives the answer; {@code runAgent(agent, prompt, format)} answers at once. The others act on the
 * person's sessions and notes and, for an administrator, tell the health of the models.
 */
public final class AIScriptFunctions {

	/** The agent that leads a research run. */
	public static final String LEAD_AGENT = "TL_SingleAgent";

	/** The answer that approves a request of a run. */
	public static final String APPROVE = "approve";

	/** The skill the lead follows. */
	public static final String RESEARCH_SKILL = "TL_deepResearch";

	private AIScriptFunctions() {
		// Script functions.
	}

	/**
	 * Starts a research run on the given question in the background, as a chat of the owner.
	 *
	 * @param effort
	 *        {@code quick}, {@code standard} (the default) or {@code deep}.
	 * @param ownerName
	 *        The account the research is for; without one, the signed-in account.
	 * @return The handle of the run: the id of its session.
	 */
	public static String research(String question, String effort, String ownerName) {
		if (question == null || question.isBlank()) {
			throw new TopLogicException(I18NConstants.ERROR_RESEARCH_QUESTION_EMPTY);
		}
		String level = effort == null || effort.isBlank() ? ResearchReport.STANDARD
			: effort.strip().toLowerCase(Locale.ROOT);
		if (!ResearchReport.EFFORTS.contains(level)) {
			throw new TopLogicException(I18NConstants.ERROR_RESEARCH_EFFORT__VALUE.fill(effort));
		}
		Person owner = owner(ownerName);
		String asked = question.strip();
		String brief = "Research this question and write a report on it, following the skill " + RESEARCH_SKILL
			+ ": load it first.\n"
			+ "Question: " + asked + "\n"
			+ "Effort: " + level + "\n"
			+ "The research runs unattended, and nobody can answer questions or approve anything: do not ask,"
			+ " decide yourself and name your assumptions in the report. Keep the report with saveReport and"
			+ " give it as your answer.";
		return start(owner, () -> AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.CHAT,
			owner, text(I18NConstants.RESEARCH_SESSION_TITLE__QUESTION.fill(asked))), LEAD_AGENT, brief, false);
	}

	/**
	 * Starts a turn of the signed-in person's chat with an agent on the prompt, in the background. The
	 * agent may ask the person, who answers with {@link #answerAgentRequest(Object, String)}.
	 *
	 * @param agentName
	 *        The agent; without one, the lead.
	 * @param sessionHandle
	 *        One of the person's sessions, whose conversation the turn continues; without one, a new chat.
	 * @return The handle of the session; {@link #agentRunResult(String)} gives the turn's answer.
	 */
	public static String chat(String prompt, String agentName, String sessionHandle) {
		if (prompt == null || prompt.isBlank()) {
			throw new TopLogicException(I18NConstants.ERROR_CHAT_PROMPT_EMPTY);
		}
		Person person = TLContext.currentUser();
		Supplier<AgentSession> session;
		if (sessionHandle == null || sessionHandle.isBlank()) {
			session = () -> AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.CHAT, person,
				prompt.strip());
		} else {
			AgentSession found = AgentExecutionStore.getInstance().findSessionById(sessionHandle.strip());
			session = () -> found;
			if (found == null) {
				throw new TopLogicException(I18NConstants.ERROR_NOT_A_SESSION);
			}
			if (person == null || !person.equals(found.getOwner())) {
				throw new TopLogicException(I18NConstants.ERROR_SESSION_NOT_OWNED);
			}
		}
		return start(person, session, agentName == null || agentName.isBlank() ? LEAD_AGENT : agentName.strip(),
			prompt.strip(), true);
	}

	/**
	 * Runs a turn of the agent in the session on a thread of its own, as the given person. The thread gets
	 * (creates) the session in a transaction of its own, not in the caller's, which commits only when the
	 * caller is done: so the run starts only once its session is stored. The caller goes on once the turn's
	 * run is recorded, so that {@link #agentRunResult(String)} waits for it; a turn that cannot start, as
	 * for an agent that does not exist, fails the call.
	 */
	private static String start(Person person, Supplier<AgentSession> sessionOf, String agent, String prompt,
			boolean attended) {
		CompletableFuture<AgentSession> stored = new CompletableFuture<>();
		CompletableFuture<Void> recorded = new CompletableFuture<>();
		Thread thread = new Thread(() -> ThreadContextManager.inContext(new TLContext(person), () -> {
			try {
				stored.complete(sessionOf.get());
			} catch (RuntimeException ex) {
				stored.completeExceptionally(ex);
				return null;
			}
			try {
				runTurn(person, stored.join(), agent, prompt, attended, recorded);
			} finally {
				recorded.complete(null);
			}
			return null;
		}), attended ? "chat" : "research");
		thread.setDaemon(true);
		thread.start();
		AgentSession session = stored.join();
		thread.setName((attended ? "chat-" : "research-") + AgentExecutionStore.idOf(session));
		try {
			recorded.join();
		} catch (CompletionException ex) {
			throw (RuntimeException) ex.getCause();
		}
		return AgentExecutionStore.idOf(session);
	}

	/**
	 * The answer of the last run behind the given handle, or {@code null} while it runs.
	 */
	public static String agentRunResult(String handle) {
		AgentSession session = AgentExecutionStore.getInstance().findSessionById(handle);
		if (session == null) {
			throw new TopLogicException(I18NConstants.ERROR_NOT_A_SESSION);
		}
		Person current = TLContext.currentUser();
		if (current != null && !current.equals(session.getOwner()) && !AiToolAccessService.isAdmin(current)) {
			throw new TopLogicException(I18NConstants.ERROR_SESSION_NOT_OWNED);
		}
		List<AgentExecution> runs = AgentExecutionStore.getInstance().executionsOf(session);
		Collections.reverse(runs);
		for (AgentExecution execution : runs) {
			if (execution.getParentExecution() != null) {
				continue;
			}
			if (execution.getEndedAt() == null) {
				return null;
			}
			String status = execution.getStatus() == null ? "" : execution.getStatus().getName();
			if (AgentExecutionStore.ExecutionStatus.ERROR.name().equals(status)) {
				throw new TopLogicException(I18NConstants.ERROR_RUN_FAILED__KIND_MESSAGE.fill(
					execution.getStopReason(), execution.getErrorMessage()));
			}
			if (execution.getResponse() == null) {
				throw new TopLogicException(I18NConstants.ERROR_RUN_WITHOUT_ANSWER__REASON.fill(
					execution.getStopReason()));
			}
			return execution.getResponse();
		}
		return null;
	}

	private static Person owner(String ownerName) {
		Person current = TLContext.currentUser();
		if (ownerName == null || ownerName.isBlank()) {
			if (current == null) {
				throw new TopLogicException(I18NConstants.ERROR_RESEARCH_NO_OWNER);
			}
			return current;
		}
		Person owner = PersonManager.getManager().getPersonByName(ownerName.strip());
		if (owner == null) {
			throw new TopLogicException(I18NConstants.ERROR_RESEARCH_UNKNOWN_OWNER__NAME.fill(ownerName));
		}
		if (current != null && !current.equals(owner) && !AiToolAccessService.isAdmin(current)) {
			throw new TopLogicException(I18NConstants.ERROR_RESEARCH_OTHER_OWNER);
		}
		return owner;
	}

	/**
	 * Runs the agent on the prompt, after the conversation that the session's last run kept, and records its
	 * answer, with its citations, in the session. In an attended run the person answers the agent's requests.
	 */
	private static void runTurn(Person person, AgentSession session, String agent, String prompt, boolean attended,
			CompletableFuture<Void> recorded) {
		CancellationToken cancellation = new CancellationToken();
		ApprovalCallback approval = attended ? askPerson(cancellation)
			: request -> new ApprovalResult.Rejected("Nobody can answer in an unattended run.");
		ToolContext context = new ToolContext(
			TopLogicSecurityContext.forRun(person, !attended), approval,
			new TransactionScope(cancellation), cancellation);
		ConversationLog log = transcriptOf(session);
		Conversation conversation = new Conversation();
		ConversationLogReplay.replayedHistoryBefore(log, null).forEach(conversation::add);
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(), List.of(new TextContent(prompt))));
		Turn turn = log.startTurn();
		turn.setUserParts(List.of(new Part.TextPart(UUID.randomUUID().toString(), Instant.now(), prompt)));
		try {
			// The runner checks the answer's links and keeps it, with the log, before it marks the run ended.
			// The run's first event follows its record; the answer is read from the session.
			AgentRunner.run(agent, conversation, new SummarizingStrategy(), context, event -> recorded.complete(null),
				null, log, session, null);
		} catch (IllegalArgumentException ex) {
			// There is no such agent, and no run is recorded.
			recorded.completeExceptionally(ex);
		} catch (RuntimeException ex) {
			Logger.error("The run of session " + AgentExecutionStore.idOf(session) + " failed.", ex,
				AIScriptFunctions.class);
		} finally {
			context.transaction().close();
		}
	}

	/** The chat log that the session's last lead run kept, a new one for a new session. */
	private static ConversationLog transcriptOf(AgentSession session) {
		String transcript = null;
		for (AgentExecution execution : AgentExecutionStore.getInstance().executionsOf(session)) {
			if (execution.getParentExecution() == null && execution.getTranscript() != null) {
				transcript = execution.getTranscript();
			}
		}
		try {
			return transcript == null ? new ConversationLog() : ConversationLogSerializer.fromJson(transcript);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Asks the run's person for approval: waits for their answer to the request that the loop recorded,
	 * until its timeout passes or the run is cancelled.
	 */
	private static ApprovalCallback askPerson(CancellationToken cancellation) {
		return request -> {
			String answer = InteractionRecorder.await(request.id(), request.timeout(), cancellation);
			if (answer == null) {
				return cancellation.isCancelled() ? new ApprovalResult.Rejected("The run was cancelled.")
					: new ApprovalResult.TimedOut();
			}
			return APPROVE.equalsIgnoreCase(answer) ? new ApprovalResult.Approved()
				: new ApprovalResult.Rejected(answer);
		};
	}

	private static String text(ResKey key) {
		return Resources.getInstance(Locale.ENGLISH).getString(key);
	}

	/**
	 * Gives one of the current person's agent sessions a new title.
	 *
	 * @param session
	 *        The session, or its handle as {@link #research(String, String, String)} gives it.
	 * @return The session.
	 */
	public static AgentSession setAgentSessionTitle(Object session, String title) {
		AgentSession found = session instanceof AgentSession object ? object
			: session instanceof String handle ? AgentExecutionStore.getInstance().findSessionById(handle) : null;
		if (found == null) {
			throw new TopLogicException(I18NConstants.ERROR_NOT_A_SESSION);
		}
		Person current = TLContext.currentUser();
		if (current == null || !current.equals(found.getOwner())) {
			throw new TopLogicException(I18NConstants.ERROR_SESSION_NOT_OWNED);
		}
		if (title == null || title.isBlank()) {
			throw new TopLogicException(I18NConstants.ERROR_SESSION_TITLE_EMPTY);
		}
		return AgentExecutionStore.inTransaction("Set session title", () -> {
			found.setTitle(title.strip());
			found.setDisplayName(title.strip());
			return found;
		});
	}

	/**
	 * Runs the named agent on the prompt, in a new script session of the current person, and gives its
	 * answer once the run has ended.
	 *
	 * @param responseFormat
	 *        {@code text} (the default) or {@code json}, or a dictionary with the JSON schema the answer
	 *        follows under {@code schema}, and optionally its {@code name} and whether it is {@code strict}.
	 */
	public static String runAgent(String agentName, String prompt, Object responseFormat) {
		ResponseFormat format = responseFormat(responseFormat);
		Person person = TLContext.currentUser();
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.SCRIPT,
			person, prompt);
		CancellationToken cancellation = new CancellationToken();
		ApprovalCallback nobody = request -> new ApprovalResult.Rejected("Nobody can answer in a script run.");
		ToolContext context = new ToolContext(
			RunSecurity.contextFor(new RunPrincipal(person, RunEntryPoint.SCRIPT, true)), nobody,
			new TransactionScope(cancellation), cancellation);
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(), List.of(new TextContent(prompt))));
		AgentRunner.RecordedRun run;
		try {
			run = AgentRunner.run(agentName, conversation, null, context, event -> {
				// The caller waits for the answer only.
			}, null, null, session, null, format);
		} finally {
			context.transaction().close();
		}
		AgentResult result = run.result();
		if (result.stopReason() == StopReason.ERROR) {
			throw new TopLogicException(I18NConstants.ERROR_RUN_FAILED__KIND_MESSAGE.fill(result.errorKind(),
				result.errorMessage()));
		}
		if (run.response() == null) {
			throw new TopLogicException(I18NConstants.ERROR_RUN_WITHOUT_ANSWER__REASON.fill(result.stopReason().name()));
		}
		return run.response();
	}

	@SuppressWarnings("unchecked")
	private static ResponseFormat responseFormat(Object value) {
		if (value instanceof Map<?, ?> map) {
			if (!(map.get("schema") instanceof Map<?, ?> schema)) {
				throw new TopLogicException(I18NConstants.ERROR_RESPONSE_FORMAT_WITHOUT_SCHEMA);
			}
			Object name = map.get("name");
			return ResponseFormat.jsonSchema(name == null ? "answer" : name.toString(), (Map<String, Object>) schema,
				Boolean.TRUE.equals(map.get("strict")));
		}
		String kind = value == null || value.toString().isBlank() ? ResponseFormat.Kind.TEXT.name() : value.toString();
		ResponseFormat.Kind resolved;
		try {
			resolved = ResponseFormat.Kind.valueOf(kind.strip().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			throw new TopLogicException(I18NConstants.ERROR_UNKNOWN_RESPONSE_FORMAT__VALUE.fill(value));
		}
		if (resolved == ResponseFormat.Kind.JSON_SCHEMA) {
			throw new TopLogicException(I18NConstants.ERROR_RESPONSE_FORMAT_WITHOUT_SCHEMA);
		}
		return new ResponseFormat(resolved, null, false, null);
	}

	/**
	 * Deletes one of the current person's notes that agents keep about their users.
	 */
	public static void deleteAgentMemory(Object memory) {
		if (!(memory instanceof UserMemory note)) {
			throw new TopLogicException(I18NConstants.ERROR_NOT_A_MEMORY);
		}
		Person current = TLContext.currentUser();
		if (current == null || !current.equals(note.getOwner())) {
			throw new TopLogicException(I18NConstants.ERROR_MEMORY_NOT_OWNED);
		}
		AgentExecutionStore.inTransaction("Delete a note", () -> {
			note.tDelete();
			return null;
		});
	}

	/**
	 * The health of the configured models, for an administrator: one entry a model, with the reason and
	 * end of its mark while runs pass over it.
	 */
	public static List<Map<String, Object>> modelHealth() {
		if (!AiToolAccessService.isAdmin(TLContext.currentUser())) {
			throw new TopLogicException(I18NConstants.ERROR_MODEL_HEALTH_NOT_ADMIN);
		}
		if (!LLMProviderService.Module.INSTANCE.isActive()) {
			throw new TopLogicException(I18NConstants.ERROR_MODEL_HEALTH_UNAVAILABLE);
		}
		LLMProviderService providers = LLMProviderService.getInstance();
		List<Map<String, Object>> result = new ArrayList<>();
		for (String model : providers.getConfiguredModelNames()) {
			ModelHealthMark mark = providers.modelHealth().mark(model);
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("model", model);
			entry.put("available", mark == null);
			if (mark != null) {
				entry.put("reason", mark.reason());
				entry.put("until", Date.from(mark.until()));
			}
			result.add(entry);
		}
		return result;
	}

	/**
	 * Answers a request of one of the current person's agent runs that waits for them: an approval is
	 * given by {@code approve}, any other answer refuses it with that comment; a question gets the
	 * answer as it is.
	 *
	 * @param request
	 *        The request, or its handle.
	 */
	public static void answerAgentRequest(Object request, String answer) {
		Object found = request;
		if (request instanceof String handle) {
			try {
				found = TidResolver.resolve(handle, ModelSecurity.UNCHECKED);
			} catch (IllegalArgumentException ex) {
				found = null;
			}
		}
		if (!(found instanceof InteractionRequest asked)) {
			throw new TopLogicException(I18NConstants.ERROR_NOT_AN_AGENT_REQUEST);
		}
		Person current = TLContext.currentUser();
		if (current == null || !current.equals(asked.getExecution().getSession().getOwner())) {
			throw new TopLogicException(I18NConstants.ERROR_AGENT_REQUEST_NOT_OWNED);
		}
		if (!InteractionRecorder.answer(asked, answer == null ? "" : answer.strip(), current)) {
			throw new TopLogicException(I18NConstants.ERROR_AGENT_REQUEST_NOT_PENDING);
		}
	}
}
