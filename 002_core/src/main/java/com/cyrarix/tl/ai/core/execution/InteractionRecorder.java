package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.InteractionRequest;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.tool.api.CancellationToken;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Records the questions a run asks its user, such as approvals, at the recorded run.
 */
public final class InteractionRecorder {

	/** The open questions by the identifier {@link #begin} gave out. */
	private static final Map<String, InteractionRequest> OPEN = new ConcurrentHashMap<>();

	/** The answers the runs wait for, by the identifier {@link #begin} gave out. */
	private static final Map<String, CompletableFuture<String>> ANSWERS = new ConcurrentHashMap<>();

	/** How often a waiting run looks whether it was cancelled. */
	private static final long CANCEL_CHECK_MILLIS = 200;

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

	/**
	 * Waits for the user's answer to the open question with the given request id. When the timeout
	 * passes or the run is cancelled first, the question is recorded as {@code TIMED_OUT} or
	 * {@code CANCELLED}.
	 *
	 * @return The answer, {@code null} when none came.
	 */
	public static String await(String requestId, Duration timeout, CancellationToken cancellation) {
		String id = OPEN.entrySet().stream().filter(open -> requestId.equals(open.getValue().getRequestId()))
			.map(Map.Entry::getKey).findFirst().orElse(null);
		if (id == null) {
			return null;
		}
		CompletableFuture<String> answer = ANSWERS.computeIfAbsent(id, key -> new CompletableFuture<>());
		long end = System.currentTimeMillis() + timeout.toMillis();
		try {
			while (!cancellation.isCancelled()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					resolve(id, AgentExecutionStore.InteractionState.TIMED_OUT, null);
					return null;
				}
				try {
					return answer.get(Math.min(left, CANCEL_CHECK_MILLIS), TimeUnit.MILLISECONDS);
				} catch (TimeoutException ex) {
					// Not answered yet.
				}
			}
			resolve(id, AgentExecutionStore.InteractionState.CANCELLED, null);
			return null;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			resolve(id, AgentExecutionStore.InteractionState.CANCELLED, null);
			return null;
		} catch (ExecutionException ex) {
			throw new IllegalStateException(ex);
		} finally {
			ANSWERS.remove(id);
		}
	}

	/**
	 * Hands the user's answer to the run that waits for the given question.
	 *
	 * @return Whether a run waited for it.
	 */
	public static boolean answer(InteractionRequest request, String answer, Person responder) {
		String id = OPEN.entrySet().stream().filter(open -> open.getValue() == request).map(Map.Entry::getKey)
			.findFirst().orElse(null);
		if (id == null) {
			return false;
		}
		AgentExecutionStore.inTransaction("Record who answered", () -> {
			request.setResponder(responder);
			return request;
		});
		ANSWERS.computeIfAbsent(id, key -> new CompletableFuture<>()).complete(answer);
		return true;
	}

}
