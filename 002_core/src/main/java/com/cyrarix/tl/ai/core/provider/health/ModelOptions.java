package com.cyrarix.tl.ai.core.provider.health;

import com.cyrarix.tl.ai.core.provider.catalog.ModelInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Translates the model options of one model to another model that a run falls over to.
 */
public final class ModelOptions {

	private static final String THINKING_EFFORT = "thinking_effort";

	private static final String REASONING_EFFORT = "reasoning_effort";

	private ModelOptions() {
		// Utility class.
	}

	/**
	 * The options for the target: the reasoning effort under the key of the target's dialect
	 * ({@code thinking_effort} for Anthropic, {@code reasoning_effort} else), and dropped for a
	 * model that does not reason.
	 *
	 * @param providerId
	 *        The catalog id of the target's provider, or {@code null}.
	 * @param info
	 *        The catalog entry of the target, or {@code null}.
	 */
	public static Map<String, Object> forTarget(Map<String, Object> options, String providerId, ModelInfo info) {
		Map<String, Object> result = new LinkedHashMap<>(options);
		Object effort = result.remove(THINKING_EFFORT);
		Object other = result.remove(REASONING_EFFORT);
		effort = effort != null ? effort : other;
		if (effort != null && (info == null || info.capabilities().reasoning())) {
			result.put("anthropic".equals(providerId) ? THINKING_EFFORT : REASONING_EFFORT, effort);
		}
		return result;
	}
}
