/*
 * Runs one scenario once on one arm and grades it. A single listener hands every agent event both
 * to a RunObservation (turns, tool calls, usage, stop reason, infrastructure failures) and to a
 * SubagentCollector, while EvalPresentTool gathers what was presented in a static list that is
 * cleared at the start of each run. After the agent runs in an ephemeral environment, an
 * infrastructure failure ends the run as COULD_NOT_RUN or ERROR without grading. Otherwise a
 * completion verdict and one verdict per expectation decide PASS or FAIL. whyUnusable is separate,
 * and the matrix calls it before any repeat of an arm.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.execution.AgentEnvironment;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;
import com.cyrarix.tl.ai.core.security.SecurityContextProxy;
import com.cyrarix.tl.ai.core.security.RunEntryPoint;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.util.TLContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Runs one scenario once on one arm and grades the run.
 */
public final class EvalRunner {

	/** The label of the verdict on how the run ended. */
	static final String RUN_COMPLETED = "run-completed";

	private EvalRunner() {
		// Static only.
	}

	/**
	 * Runs the scenario's prompt as the person on the arm's agent, then grades the run against
	 * the scenario's expectations.
	 */
	public static RunRecord run(EvalScenario scenario_, EvalConfig.Arm arm_, int repeat_, Person person_, Judge judge_) {
		TLContext.getContext().setPerson(person_);
		RunObservation observation = new RunObservation();
		SubagentCollector subagents = new SubagentCollector();
		// The observation sees each event before the subagent collector does; both are read only
		// after the agent has returned.
		AgentEventListener listener = event_ -> {
			observation.onEvent(event_);
			subagents.onEvent(event_);
		};
		// The presentation list is static and shared, so it must be emptied before the run;
		// grading reads it later through EvalPresentTool.shown().
		EvalPresentTool.clear();
		CancellationToken cancellation = new CancellationToken();
		RunPrincipal principal = new RunPrincipal(person_, RunEntryPoint.SCRIPT, false);
		// The eval's own runs may use every tool of the agent; the writes are approved as asked.
		SecurityContext security = new SecurityContextProxy(SecurityContext.UNRESTRICTED) {
			// Everything except the principal is left to the unrestricted context, so tools see
			// the eval's person.
			@Override
			public RunPrincipal principal() {
				return principal;
			}
		};
		// AUTO_APPROVE keeps write approvals from halting the run. The transaction scope shares
		// the cancellation token and is closed in the finally block.
		ToolContext context = new ToolContext(security, ApprovalCallback.AUTO_APPROVE,
			new TransactionScope(cancellation), cancellation);
		Conversation conversation = new Conversation();
		// The conversation holds only the prompt at first; after the run, lastAssistantText reads
		// the assistant's last text from it.
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(),
			List.of(new TextContent(scenario_.getPrompt()))));

		long start = System.currentTimeMillis();
		StopReason reason = null;
		String error = null;
		// failure holds an error the agent reported, while error holds an exception thrown out of
		// the run.
		String failure = null;
		String response = null;
		List<Citation> citations = new ArrayList<>();
		try (AgentEnvironment environment = AgentEnvironment.openEphemeral()) {
			ConversationLog log = environment.logListener().log();
			AgentSession session = AgentExecutionStore.getInstance().createSession(
				AgentExecutionStore.SessionKind.SCRIPT, person_, "eval " + scenario_.getId() + " #" + repeat_);
			AgentRunner.RecordedRun run = AgentRunner.run(arm_.getAgent(), conversation, null, context, listener,
				null, log, session, null);
			reason = run.result().stopReason();
			// Only an ERROR stop that carries a message becomes a failure, written as "kind:
			// message".
			if (reason == StopReason.ERROR && run.result().errorMessage() != null) {
				failure = run.result().errorKind() + ": " + run.result().errorMessage();
			}
			response = run.response();
			citations.addAll(citationsOf(log));
		} catch (RuntimeException ex) {
			// For example "IllegalStateException: boom". reason then stays null and is taken from
			// the observation below.
			error = ex.getClass().getSimpleName() + ": " + ex.getMessage();
		} finally {
			// The transaction is closed whether or not the run threw.
			context.transaction().close();
			HistoryUtils.updateSessionRevision();
		}
		long duration = System.currentTimeMillis() - start;
		if (reason == null) {
			reason = observation.stopReason();
		}

		TokenUsage usage = observation.usage();
		String raw = lastAssistantText(conversation);
		String infrastructure = observation.infrastructureFailure();
		// An infrastructure failure skips grading entirely. failedGraders is left empty, and the
		// error column carries the infrastructure text instead.
		if (error == null && infrastructure != null) {
			// Rejected before the model did anything: the eval never got a run of the model.
			boolean nothingDone = observation.toolCalls().isEmpty() && raw.isEmpty();
			RunOutcome outcome = nothingDone ? RunOutcome.COULD_NOT_RUN : RunOutcome.ERROR;
			return new RunRecord(scenario_.getId(), arm_.getName(), arm_.getModel(), arm_.getAgent(), repeat_,
				outcome, observation.turns(), usage.inputTokens(), usage.cacheReadTokens(), usage.outputTokens(),
				duration, String.valueOf(reason), observation.toolCalls(), List.of(), raw, infrastructure,
				subagents.totals());
		}

		// A thrown exception takes precedence over a failure the agent reported.
		if (error == null) {
			error = failure;
		}
		// The answer counts as none only when both the raw text and the response are empty; a
		// missing response falls back to the raw text.
		RunAnswer answer = raw.isEmpty() && (response == null || response.isEmpty()) ? RunAnswer.none(scenario_.getPrompt())
			: new RunAnswer(scenario_.getPrompt(), raw, response == null ? raw : response, citations);
		List<Verdict> verdicts = new ArrayList<>();
		// The completion verdict always comes first, so a run that stopped badly fails even when
		// every expectation holds.
		verdicts.add(completionVerdict(reason, error));
		for (Expectation expectation : scenario_.getExpectations()) {
			verdicts.add(grade(expectation, observation.toolCalls(), answer, judge_));
		}
		boolean passed = verdicts.stream().allMatch(Verdict::passed);
		return new RunRecord(scenario_.getId(), arm_.getName(), arm_.getModel(), arm_.getAgent(), repeat_,
			passed ? RunOutcome.PASS : RunOutcome.FAIL, observation.turns(), usage.inputTokens(),
			usage.cacheReadTokens(), usage.outputTokens(), duration, String.valueOf(reason), observation.toolCalls(),
			verdicts, answer.answer(), error, subagents.totals());
	}

	/**
	 * Dispatch is by expectation type. An expectation of any other type fails with "no grader for
	 * …" and never passes silently.
	 */
	private static Verdict grade(Expectation expectation_, List<String> calls_, RunAnswer answer_, Judge judge_) {
		if (expectation_ instanceof ToolSequence tools) {
			return Graders.grade(tools, calls_);
		}
		if (expectation_ instanceof KbQuery query) {
			return Graders.grade(query);
		}
		if (expectation_ instanceof Presented presented) {
			return Graders.grade(presented, EvalPresentTool.shown());
		}
		if (expectation_ instanceof CitationExpectation citations) {
			return Graders.gradeCitations(citations, answer_);
		}
		if (expectation_ instanceof JudgeExpectation rubric) {
			return judge_.grade(rubric, answer_);
		}
		return Verdict.fail(Graders.labelOf(expectation_, "expectation"), "no grader for " + expectation_);
	}

	/**
	 * Why the arm cannot run, or {@code null}: an agent that does not exist, a model that no
	 * provider serves, a model that cannot call tools.
	 */
	public static String whyUnusable(EvalConfig.Arm arm_) {
		// The checks run in order and the first refusal is returned. For example, a missing agent
		// is reported before any model check.
		if (AgentDefinitionQuery.getInstance().findAgentByName(arm_.getAgent()) == null) {
			return "There is no agent named '" + arm_.getAgent() + "'.";
		}
		LLMProviderService providers = LLMProviderService.getInstance();
		// A null provider here lets the service pick the route for the arm's own model; agent
		// models pass their configured provider.
		String refusal = providers.routingRefusal(
			"The model '" + arm_.getModel() + "' of arm '" + arm_.getName() + "'", arm_.getModel(), null);
		if (refusal != null) {
			return refusal;
		}
		for (EvalConfig.AgentModel agentModel : arm_.getAgentModels()) {
			refusal = providers.routingRefusal(
				"The model '" + agentModel.getModel() + "' of agent '" + agentModel.getAgent() + "'",
				agentModel.getModel(), agentModel.getProvider());
			if (refusal != null) {
				return refusal;
			}
		}
		ModelInfo info = providers.getModel(arm_.getModel());
		// A model with no catalog entry, or no capabilities, is not refused; only an explicit lack
		// of tool calling is.
		if (info != null && info.capabilities() != null && !info.capabilities().toolCall()) {
			return "The model '" + arm_.getModel() + "' of arm '" + arm_.getName() + "' cannot call tools.";
		}
		return null;
	}

	/**
	 * Whether the run ended as it should: stopped by the model's own answer and without an error.
	 */
	public static Verdict completionVerdict(StopReason reason_, String error_) {
		// An error outweighs the stop reason: a COMPLETE stop that carries an error still fails.
		if (error_ != null) {
			return Verdict.fail(RUN_COMPLETED, "the run failed: " + error_);
		}
		if (reason_ != StopReason.COMPLETE) {
			return Verdict.fail(RUN_COMPLETED, "the run stopped with " + reason_);
		}
		return Verdict.pass(RUN_COMPLETED, "stopped with " + reason_);
	}

	private static String lastAssistantText(Conversation conversation_) {
		List<Message> messages = conversation_.messages();
		// Walking backwards, assistant messages without text (for example, those made only of tool
		// calls) are skipped. The result is "" when no assistant text exists.
		for (int n = messages.size() - 1; n >= 0; n--) {
			if (messages.get(n) instanceof AssistantMessage assistant) {
				StringBuilder text = new StringBuilder();
				for (ContentPart part : assistant.content()) {
					if (part instanceof TextContent content) {
						text.append(content.text());
					}
				}
				if (text.length() > 0) {
					return text.toString();
				}
			}
		}
		return "";
	}

	/**
	 * Citations are gathered in turn order from assistant text parts only; duplicates are kept.
	 */
	private static List<Citation> citationsOf(ConversationLog log_) {
		List<Citation> result = new ArrayList<>();
		for (Turn turn : log_.turns()) {
			for (Part part : turn.assistantParts()) {
				if (part instanceof Part.TextPart text) {
					result.addAll(text.citations());
				}
			}
		}
		return result;
	}

	/**
	 * Adds up what went through the subagents of a run, from the events they hand to the lead.
	 */
	private static final class SubagentCollector implements AgentEventListener {

		/**
		 * Distinct subagent ids in first-seen order; their count becomes the subagent run count.
		 */
		private final Set<String> _runs = new LinkedHashSet<>();

		private int _inputTokens;

		private int _cacheReadTokens;

		private int _outputTokens;

		private int _toolCalls;

		@Override
		public synchronized void onEvent(AgentEvent event_) {
			// Events not delegated from a subagent, or carrying no subagent id, are ignored.
			if (!(event_ instanceof AgentEvent.DelegatedEvent delegated) || delegated.subagentId() == null
				|| delegated.subagentId().isEmpty()) {
				return;
			}
			_runs.add(delegated.subagentId());
			// Each started tool call counts once; tokens are added only from a completed subagent
			// run that reports its usage.
			if (delegated.event() instanceof AgentEvent.ToolCallStarted) {
				_toolCalls++;
			} else if (delegated.event() instanceof AgentEvent.RunCompleted completed
				&& completed.totalUsage() != null) {
				_inputTokens += completed.totalUsage().inputTokens();
				_cacheReadTokens += completed.totalUsage().cacheReadTokens();
				_outputTokens += completed.totalUsage().outputTokens();
			}
		}

		synchronized SubagentTotals totals() {
			// With no subagent seen, the shared NONE is returned instead of a row of zeros.
			return _runs.isEmpty() ? SubagentTotals.NONE
				: new SubagentTotals(_runs.size(), _inputTokens, _cacheReadTokens, _outputTokens, _toolCalls);
		}
	}

}
