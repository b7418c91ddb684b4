package com.cyrarix.tl.ai.core.agent.subagent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The subagent jobs of one lead agent, and what of them the lead has already been told.
 */
public class SubagentJobRegistry {

	/** The prefix of every subagent identifier. */
	static final String ID_PREFIX = "subagent-";

	private final Map<String, SubagentJob> _jobs = new LinkedHashMap<>();

	private final Set<String> _deliveredResults = new HashSet<>();

	private final Map<String, String> _deliveredQuestions = new LinkedHashMap<>();

	/**
	 * Adds a job.
	 */
	public synchronized void add(SubagentJob job) {
		_jobs.put(job.subagentId(), job);
	}

	/**
	 * The identifier of the next subagent: one above the highest so far.
	 */
	public synchronized String nextId() {
		int highest = 0;
		for (String id : _jobs.keySet()) {
			highest = Math.max(highest, numberOf(id));
		}
		return ID_PREFIX + (highest + 1);
	}

	/**
	 * The jobs in the given states, in the order they were added.
	 */
	public synchronized List<SubagentJob> byStatus(SubagentJobStatus... statuses) {
		List<SubagentJobStatus> wanted = Arrays.asList(statuses);
		return _jobs.values().stream().filter(job -> wanted.contains(job.status())).toList();
	}

	/**
	 * The ended jobs the lead has not been told of yet; each is handed out once.
	 */
	public synchronized List<SubagentJob> takeUndeliveredResults() {
		List<SubagentJob> result = new ArrayList<>();
		for (SubagentJob job : _jobs.values()) {
			if (job.status().ended() && _deliveredResults.add(job.subagentId())) {
				result.add(job);
			}
		}
		return result;
	}

	/**
	 * The running jobs whose question the lead has not been told of yet; each question is handed out
	 * once.
	 */
	public synchronized List<SubagentJob> takeUndeliveredQuestions() {
		List<SubagentJob> result = new ArrayList<>();
		for (SubagentJob job : _jobs.values()) {
			String question = job.question();
			if (question != null && !job.status().ended()
				&& !question.equals(_deliveredQuestions.put(job.subagentId(), question))) {
				result.add(job);
			}
		}
		return result;
	}

	/**
	 * The number in a subagent identifier such as {@code subagent-3}; 0 for another text.
	 */
	public static int numberOf(String subagentId) {
		if (subagentId == null || !subagentId.startsWith(ID_PREFIX)) {
			return 0;
		}
		try {
			return Integer.parseInt(subagentId.substring(ID_PREFIX.length()));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

}
