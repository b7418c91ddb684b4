/*
 * Asks the watching user a question or a choice and blocks for the reply. askUser records the
 * interaction, opens a part in the conversation log when a listener is bound, waits under the
 * approval timeout and the run's cancellation token, then closes the log part and resolves the
 * record. nobodyToAsk names the runs where no one can answer.
 */
package com.cyrarix.tl.ai.core.tools.interaction;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.approval.InteractionTimeoutService;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.InteractionRecorder;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.session.ConversationLogListener;
import com.cyrarix.tl.ai.core.session.ConversationLogListenerBinding;
import com.cyrarix.tl.ai.core.tools.memory.MemoryConsentBinding;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.util.List;
import java.util.UUID;

/**
 * Asks the person who watches the run a question, or to choose between options, and waits for the
 * answer.
 */
public class AskUserTool {

	/**
	 * Asks the user and gives the answer.
	 */
	@ToolMethod(mode = ToolMode.READ, group = "interaction", unavailable = "nobodyToAsk",
		description = "Ask the user a question and wait for the answer, for example whether you may remember"
			+ " something about them. Give options when the user is to choose one of them. Ask only what you cannot"
			+ " find out yourself.")
	public String askUser(
			@P("The question to the user.")
			String question,
			@P(value = "Optional: the options the user chooses from.", required = false)
			List<String> options,
			ToolExecutionContext context) {
		// The cast relies on nobodyToAsk, which gives null only for a ToolContext.
		ToolContext run = (ToolContext) context;
		// An empty options list counts as a plain question; ["yes", "no"] makes a CHOICE stored as
		// "yes\nno".
		boolean choice = options != null && !options.isEmpty();
		String requestId = UUID.randomUUID().toString();
		String interaction = InteractionRecorder.begin(run.executionHandle(),
			choice ? AgentExecutionStore.InteractionType.CHOICE : AgentExecutionStore.InteractionType.QUESTION,
			requestId, "askUser", question, choice ? String.join("\n", options) : null);
		// Without a bound listener, nothing is logged and part stays null.
		ConversationLogListener log = ConversationLogListenerBinding.getListener();
		String part = log == null ? null
			: log.recordInteractionStarted("ask_user", question, null, choice ? options : List.of(), false);
		// Blocks until an answer, the timeout or cancellation; null stands for no answer.
		String answer = InteractionRecorder.await(requestId, InteractionTimeoutService.approvalTimeout(),
			run.cancellationToken());
		// The part ends with its request, answered or not.
		if (log != null && part != null) {
			log.resolveInteraction(part, answer);
		}
		// A missing answer returns here, before the record is resolved or consent noted.
		if (answer == null) {
			return "The user did not answer.";
		}
		InteractionRecorder.resolve(interaction, AgentExecutionStore.InteractionState.RESOLVED, answer);
		// Passes the question and answer on, so a memory consent asked this way is kept.
		MemoryConsentBinding.recordAnswer(question, answer);
		return "The user answered: " + answer;
	}

	/**
	 * Why nobody can be asked in the run, {@code null} when its person watches it.
	 */
	public String nobodyToAsk(ToolExecutionContext context) {
		// A principal is read only for a run context whose execution handle holds a value.
		RunPrincipal principal = context instanceof ToolContext run && run.executionHandle().get() != null
			? run.security().principal() : null;
		// Background runs have nobody to answer.
		if (principal == null || principal.background()) {
			return "Nobody watches this run to answer a question.";
		}
		return null;
	}

}
