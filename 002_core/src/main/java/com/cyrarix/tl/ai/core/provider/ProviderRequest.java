package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * A request to a model.
 *
 * @param modelOptions
 *        Provider options such as {@code temperature} or {@code thinking_effort}; never
 *        {@code null}.
 * @param responseFormat
 *        The required form of the answer, or {@code null} for text.
 * @param toolChoice
 *        Whether tools must, may or must not be called, or {@code null} for the provider's
 *        default.
 * @param timeout
 *        The request timeout, or {@code null} for the provider's configured one.
 * @param stableToolCount
 *        The number of leading {@code tools} that stay the same from turn to turn.
 */
public record ProviderRequest(String model, String systemPrompt, List<Message> messages, List<ToolSchema> tools,
		int maxOutputTokens, Map<String, Object> modelOptions, ResponseFormat responseFormat, ToolChoice toolChoice,
		Duration timeout, int stableToolCount) {

	/**
	 * Creates a request with the provider's timeout and no stable tools.
	 */
	public ProviderRequest(String model, String systemPrompt, List<Message> messages, List<ToolSchema> tools,
			int maxOutputTokens, Map<String, Object> modelOptions, ResponseFormat responseFormat,
			ToolChoice toolChoice) {
		this(model, systemPrompt, messages, tools, maxOutputTokens, modelOptions, responseFormat, toolChoice, null, 0);
	}
}
