package com.cyrarix.tl.ai.core.agent.approval;

import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.time.Duration;
import java.util.Map;

/**
 * A tool call that waits for the user's approval.
 *
 * @param id
 *        The identifier of the request.
 * @param toolName
 *        The tool to call.
 * @param toolCallId
 *        The call of the model.
 * @param arguments
 *        The parsed arguments of the call.
 * @param mode
 *        What the call does.
 * @param displayReason
 *        Why approval is needed, shown to the user.
 * @param timeout
 *        How long the request waits for an answer.
 */
public record ApprovalRequest(String id, String toolName, String toolCallId, Map<String, Object> arguments,
		ToolMode mode, String displayReason, Duration timeout) {
}
