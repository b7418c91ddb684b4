package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.AgentResult;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.cost.CostConversion;
import com.cyrarix.tl.ai.core.cost.Money;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.message.TokenUsage;

import java.util.Date;

/**
 * Records agent runs as {@link AgentExecution}s of their session, when the
 * {@link AgentExecutionStore} runs.
 */
public final class ExecutionRecorder {

	private ExecutionRecorder() {
		// Utility class.
	}

	/**
	 * The conversation identifier of the session, {@code null} for none.
	 */
	public static String conversationIdOf(AgentSession session) {
		return session == null ? null : AgentExecutionStore.idOf(session);
	}

	/**
	 * Records that a run began.
	 *
	 * @return The recorded run, {@code null} when there is no session or no store.
	 */
	public static AgentExecution begin(AgentSession session, String runId, String agentName, String model,
			AgentExecution parent, String provider) {
		if (session == null || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return null;
		}
		return AgentExecutionStore.getInstance().beginExecution(session, runId, agentName, model, parent, provider);
	}

	/**
	 * Records how the run ended.
	 *
	 * @param runId
	 *        The identifier the loop gave the run, {@code null} to keep the one it began with.
	 * @param refused
	 *        Whether the run was refused before any model was asked.
	 */
	public static void finish(AgentExecution execution, String runId, AgentResult result, String response,
			Money cost, boolean refused) {
		if (execution == null || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return;
		}
		AgentExecutionStore.inTransaction("Finish agent run", () -> {
			if (runId != null) {
				execution.setRunId(runId);
			}
			TokenUsage usage = result.totalUsage() == null ? TokenUsage.EMPTY : result.totalUsage();
			execution.setInputTokens((long) usage.inputTokens());
			execution.setOutputTokens((long) usage.outputTokens());
			execution.setThinkingTokens((long) usage.thinkingTokens());
			execution.setCacheReadTokens((long) usage.cacheReadTokens());
			execution.setCacheWriteTokens((long) usage.cacheWriteTokens());
			if (cost != null) {
				// The cost is kept in US dollars and, for the user, in the system currency.
				Money shown = CostConversion.shown(cost, new Date());
				execution.setCost(cost.amount());
				execution.setDisplayCost(shown.amount());
				execution.setDisplayCurrency(shown.currency());
				if (!shown.currency().equals(CostConversion.systemCurrency())) {
					CostConversion.warnNoRate("the run of agent '" + execution.getAgentName()
						+ "' keeps its cost for display unconverted");
				}
			}
			execution.setStopReason(result.stopReason().name());
			execution.setErrorMessage(result.errorMessage());
			execution.setResponse(response);
			execution.setEndedAt(new Date());
			execution.setStatus(AgentExecutionStore.classifier(TlAiExecutionFactory.EXECUTION_STATUS_ENUM,
				statusOf(result.stopReason(), refused)));
			return execution;
		});
	}

	private static AgentExecutionStore.ExecutionStatus statusOf(StopReason reason, boolean refused) {
		if (refused) {
			return AgentExecutionStore.ExecutionStatus.REJECTED;
		}
		return switch (reason) {
			case ABORTED -> AgentExecutionStore.ExecutionStatus.CANCELLED;
			case ERROR, CONTEXT_OVERFLOW -> AgentExecutionStore.ExecutionStatus.ERROR;
			case REJECTED -> AgentExecutionStore.ExecutionStatus.REJECTED;
			default -> AgentExecutionStore.ExecutionStatus.COMPLETE;
		};
	}

	/**
	 * The tokens the runs in the sessions of the given person spent since the given time.
	 */
	public static long tokensSpentBy(Person person, Date since) {
		if (person == null || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return 0;
		}
		long result = 0;
		for (AgentExecution execution : AgentExecutionStore.all(TlAiExecutionFactory.getAgentExecutionType(),
			AgentExecution.class)) {
			AgentSession session = execution.getSession();
			Date started = execution.getStartedAt();
			if (session != null && person.equals(session.getOwner()) && started != null && !started.before(since)) {
				result += value(execution.getInputTokens()) + value(execution.getOutputTokens())
					+ value(execution.getThinkingTokens()) + value(execution.getCacheReadTokens())
					+ value(execution.getCacheWriteTokens());
			}
		}
		return result;
	}

	private static long value(Long tokens) {
		return tokens == null ? 0 : tokens;
	}

}
