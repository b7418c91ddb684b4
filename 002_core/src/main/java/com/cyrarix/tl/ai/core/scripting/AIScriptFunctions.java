package com.cyrarix.tl.ai.core.scripting;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TopLogicSecurityContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalResult;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.memory.SummarizingStrategy;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.research.ResearchReport;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.util.Resources;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.error.TopLogicException;

/**
 * TL-Script functions of the agent module: {@code research(question, effort, owner)} starts a
 * research run that nobody watches, {@code agentRunResult(handle)} gives its answer.
 */
public final class AIScriptFunctions {

	/** The agent that leads a research run. */
	public static final String LEAD_AGENT = "TL_SingleAgent";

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
		// The run's thread stores the session in a transaction of its own, not in the caller's, which commits
		// only when the caller is done: so the run starts only once its session is stored.
		CompletableFuture<AgentSession> stored = new CompletableFuture<>();
		Thread thread = new Thread(() -> ThreadContextManager.inContext(new TLContext(owner), () -> {
			try {
				stored.complete(AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.CHAT,
					owner, text(I18NConstants.RESEARCH_SESSION_TITLE__QUESTION.fill(asked))));
			} catch (RuntimeException ex) {
				stored.completeExceptionally(ex);
				return null;
			}
			runResearch(owner, stored.join(), brief);
			return null;
		}), "research");
		thread.setDaemon(true);
		thread.start();
		AgentSession session = stored.join();
		thread.setName("research-" + AgentExecutionStore.idOf(session));
		return AgentExecutionStore.idOf(session);
	}

	/**
	 * The answer of the run behind the given handle, or {@code null} while it runs.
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
		for (AgentExecution execution : AgentExecutionStore.getInstance().executionsOf(session)) {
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

	/** Runs the lead on the brief and records its answer, with its citations, in the session. */
	private static void runResearch(Person owner, AgentSession session, String brief) {
		CancellationToken cancellation = new CancellationToken();
		ApprovalCallback nobody = request -> new ApprovalResult.Rejected("Nobody can answer in an unattended run.");
		ToolContext context = new ToolContext(
			TopLogicSecurityContext.forRun(owner, true), nobody,
			new TransactionScope(cancellation), cancellation);
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(), List.of(new TextContent(brief))));
		ConversationLog log = new ConversationLog();
		Turn turn = log.startTurn();
		turn.setUserParts(List.of(new Part.TextPart(UUID.randomUUID().toString(), Instant.now(), brief)));
		try {
			// The runner checks the answer's links and keeps it, with the log, before it marks the run ended.
			AgentRunner.run(LEAD_AGENT, conversation, new SummarizingStrategy(), context, event -> {
				// Nobody watches.
			}, null, log, session, null);
		} catch (RuntimeException ex) {
			Logger.error("The research run of session " + AgentExecutionStore.idOf(session) + " failed.", ex,
				AIScriptFunctions.class);
		} finally {
			context.transaction().close();
		}
	}

	private static String text(ResKey key) {
		return Resources.getInstance(Locale.ENGLISH).getString(key);
	}
}
