package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.provider.ResponseFormat;
import com.cyrarix.tl.ai.core.provider.ToolChoice;

import java.util.Map;
import java.util.function.Predicate;

/**
 * The settings of one agent run.
 *
 * @param model
 *        The model to call.
 * @param systemPrompt
 *        The system prompt.
 * @param maxTurns
 *        How many turns the run may take.
 * @param maxOutputTokens
 *        The output limit of one reply.
 * @param contextWindowTokens
 *        The size of the model's context window, the base of the compaction threshold.
 * @param maxRetries
 *        How often a failed provider call is tried again.
 * @param timeoutSeconds
 *        How long one provider call may take.
 * @param modelOptions
 *        Provider-specific options such as the temperature.
 * @param responseFormat
 *        The format the reply must take, {@code null} for free text.
 * @param toolChoice
 *        Whether the model may, must or must not call tools; {@code null} for the provider's
 *        default.
 * @param responseValidator
 *        Decides whether a reply is accepted; a refused reply ends the run as
 *        {@link StopReason#REJECTED}.
 * @param environment
 *        The composed environment block of the system prompt, {@code null} for none.
 * @param turnContext
 *        The block put in front of the newest user message, {@code null} for none.
 */
public record AgentParams(String model, String systemPrompt, int maxTurns, int maxOutputTokens,
		int contextWindowTokens, int maxRetries, int timeoutSeconds, Map<String, Object> modelOptions,
		ResponseFormat responseFormat, ToolChoice toolChoice, Predicate<AssistantMessage> responseValidator,
		String environment, String turnContext) {

	/** The context window assumed when none is known. */
	public static final int DEFAULT_CONTEXT_WINDOW_TOKENS = 200_000;

	/** How often a provider call is tried again by default. */
	public static final int DEFAULT_MAX_RETRIES = 3;

	/** How long a provider call may take by default. */
	public static final int DEFAULT_TIMEOUT_SECONDS = 300;

	/**
	 * Settings with defaults for everything but the model, prompt and limits.
	 */
	public AgentParams(String model, String systemPrompt, int maxTurns, int maxOutputTokens) {
		this(model, systemPrompt, maxTurns, maxOutputTokens, DEFAULT_CONTEXT_WINDOW_TOKENS, DEFAULT_MAX_RETRIES,
			DEFAULT_TIMEOUT_SECONDS, Map.of(), null, null, reply -> true, null, null);
	}

	/**
	 * Creates {@link AgentParams}; missing options are empty and a missing validator accepts
	 * everything.
	 */
	public AgentParams {
		modelOptions = modelOptions == null ? Map.of() : Map.copyOf(modelOptions);
		responseValidator = responseValidator == null ? reply -> true : responseValidator;
	}

	/**
	 * The same settings for another model.
	 */
	public AgentParams withModel(String newModel, int newMaxOutputTokens, int newContextWindowTokens,
			Map<String, Object> newModelOptions) {
		return new AgentParams(newModel, systemPrompt, maxTurns, newMaxOutputTokens, newContextWindowTokens,
			maxRetries, timeoutSeconds, newModelOptions, responseFormat, toolChoice, responseValidator, environment,
			turnContext);
	}

}
