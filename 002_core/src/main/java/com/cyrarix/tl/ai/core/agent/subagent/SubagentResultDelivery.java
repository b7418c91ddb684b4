package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;

import java.util.List;

/**
 * The message with which the lead agent learns what its subagents did and ask.
 */
public final class SubagentResultDelivery {

	private SubagentResultDelivery() {
		// Utility class.
	}

	/**
	 * The text that tells the lead of the finished and the asking subagents.
	 */
	public static String deliveryText(List<SubagentJob> finished, List<SubagentJob> asking) {
		StringBuilder text = new StringBuilder("[Framework notice] News from your subagents:");
		for (SubagentJob job : finished) {
			text.append("\n\n").append(job.subagentId()).append(" (").append(job.targetAgentName()).append(") ");
			switch (job.status()) {
				case DONE -> {
					SubagentResult result = job.result();
					text.append(result != null && result.stoppedAtLimit() ? "stopped at its limit" : "finished");
					text.append(". Its report:\n").append(UntrustedEnvelope.SUBAGENT_REPORT.wrap(job.subagentId(),
						result == null || result.finalText() == null ? "" : result.finalText()));
				}
				case FAILED -> text.append("failed: ").append(job.error());
				default -> text.append("was cancelled.");
			}
		}
		for (SubagentJob job : asking) {
			text.append("\n\n").append(job.subagentId()).append(" (").append(job.targetAgentName())
				.append(") asks you: ").append(job.question());
		}
		return text.toString();
	}

}
