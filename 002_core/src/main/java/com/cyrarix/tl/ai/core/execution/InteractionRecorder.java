package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.InteractionRequest;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the questions a run asks its user, such as approvals, at the recorded run.
 */
public final class InteractionRecorder {

	/** The open questions by the identifier {@link #begin} gave out. */
	private static final Map<String, InteractionRequest> OPEN = new ConcurrentHashMap<>();

	private InteractionRecorder() {
		// Utility class.
	}

	/**
	 * Records a question that waits for the user.
	 *
	 * @return The identifier to {@link #resolve} it with; {@code null} when the run is not
	 *         recorded.
	 */
	public static String begin(ExecutionHandle handle, AgentExecutionStore.InteractionType type, String requestId,
			String toolName, String reason, String argsJson) {
		AgentExecution execution = handle == null ? null : handle.get();
		if (execution == null || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return null;
		}
		InteractionRequest request = AgentExecutionStore.inTransaction("Record a question to the user", () -> {
			InteractionRequest result = TlAiExecutionFactory.getInstance().createInteractionRequest();
			result.setExecution(execution);
			result.setRequestId(requestId);
			result.setType(AgentExecutionStore.classifier(TlAiExecutionFactory.INTERACTION_TYPE_ENUM, type));
			result.setState(AgentExecutionStore.classifier(TlAiExecutionFactory.INTERACTION_STATE_ENUM,
				AgentExecutionStore.InteractionState.PENDING));
			result.setDisplayName(toolName);
			result.setHeader(toolName);
			result.setPrompt(reason);
			result.setPayload(argsJson);
			result.setCreatedAt(new Date());
			return result;
		});
		String id = UUID.randomUUID().toString();
		OPEN.put(id, request);
		return id;
	}

	/**
	 * Records how the question ended.
	 *
	 * @param interactionId
	 *        What {@link #begin} gave out; {@code null} does nothing.
	 * @param outcome
	 *        The answer, {@code null} for none.
	 */
	public static void resolve(String interactionId, AgentExecutionStore.InteractionState state, String outcome) {
		InteractionRequest request = interactionId == null ? null : OPEN.remove(interactionId);
		if (request == null || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return;
		}
		AgentExecutionStore.inTransaction("Record the answer of the user", () -> {
			request.setState(AgentExecutionStore.classifier(TlAiExecutionFactory.INTERACTION_STATE_ENUM, state));
			request.setResolution(outcome);
			request.setResolvedAt(new Date());
			return request;
		});
	}

}
