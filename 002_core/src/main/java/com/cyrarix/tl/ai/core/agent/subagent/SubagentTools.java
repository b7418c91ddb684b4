package com.cyrarix.tl.ai.core.agent.subagent;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.AgentDefinition;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.event.AgentEventListener;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.memory.SummarizingStrategy;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.session.ConversationLogListener;
import com.cyrarix.tl.ai.core.session.ConversationLogListenerBinding;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.util.TLContext;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

/**
 * The tools with which a lead agent gives tasks to the agents it may delegate to, and waits for
 * them. The subagents work on their own threads; what they answer reaches the lead as news of its
 * subagents (see {@link SubagentResultDelivery}).
 */
public class SubagentTools {

	/** How often a waiting lead looks at its subagents. */
	private static final long POLL_MILLIS = 50;

	private static ExecutorService _workers;

	/**
	 * Starts a subagent on a task.
	 */
	@ToolMethod(name = "spawn_subagent", mode = ToolMode.READ, group = "interaction",
		description = "Give a task to one of the agents you may delegate to. It works on its own while you go on;"
			+ " its answer reaches you as a notice once it is done (call wait_for_subagent to wait for it)."
			+ " Start several subagents in one answer to let them work at the same time. The task must say"
			+ " everything the subagent needs: it does not see your conversation.")
	public String spawnSubagent(
			@P("The name of the agent that does the task.")
			String agent,
			@P("The task, complete in itself.")
			String task,
			ToolExecutionContext context) {
		SubagentJobRegistry registry = SubagentRegistryBinding.getRegistry();
		if (registry == null || !(context instanceof ToolContext run) || run.runInfo() == null) {
			return "Error: subagents are started only within the run of a lead agent.";
		}
		AgentDefinition lead = AgentDefinitionQuery.getInstance().findAgentByName(run.runInfo().agentName());
		List<String> allowed = lead == null ? List.of() : lead.delegations();
		if (!allowed.contains(agent)) {
			return "Error: you may give tasks only to " + (allowed.isEmpty() ? "no agent" : allowed) + ", not to '"
				+ agent + "'.";
		}
		if (task == null || task.isBlank()) {
			return "Error: the task is empty.";
		}
		SubagentJob job = new SubagentJob(registry.nextId(), agent, task);
		registry.add(job);
		AgentExecution parent = run.executionHandle() == null ? null : run.executionHandle().get();
		Person person = TLContext.currentUser();
		ConversationLogListener logs = ConversationLogListenerBinding.getListener();
		AgentEventListener listener = logs == null ? job.progress() : event -> {
			job.progress().onEvent(event);
			logs.subagentListener(job.subagentId()).onEvent(event);
		};
		ThreadPoolExecutor workers = (ThreadPoolExecutor) workers();
		if (logs != null) {
			// The lead's log shows the job, queued while every worker is busy.
			logs.recordSubagentStarted(job.subagentId(), agent, task, run.toolCallId(),
				workers.getActiveCount() + workers.getQueue().size() >= workers.getMaximumPoolSize(), parent);
		}
		workers.execute(() -> ThreadContextManager.inContext(new TLContext(person), () -> {
			work(job, run, parent, listener, logs);
			return null;
		}));
		return "Started " + job.subagentId() + " (" + agent + ").";
	}

	/**
	 * Waits until all subagents have ended, or the time is up.
	 */
	@ToolMethod(name = "wait_for_subagent", mode = ToolMode.READ, group = "interaction",
		description = "Wait until all your subagents are done, at most the given time. Their answers reach you"
			+ " as a notice right after.")
	public String waitForSubagent(
			@P(value = "How long to wait at most, in milliseconds.", required = false)
			Integer timeoutMs,
			ToolExecutionContext context) {
		SubagentJobRegistry registry = SubagentRegistryBinding.getRegistry();
		if (registry == null) {
			return "Error: there are subagents only within the run of a lead agent.";
		}
		long end = System.currentTimeMillis() + (timeoutMs == null ? 120_000 : Math.max(0, timeoutMs));
		List<SubagentJob> working = registry.byStatus(SubagentJobStatus.QUEUED, SubagentJobStatus.RUNNING);
		while (!working.isEmpty() && System.currentTimeMillis() < end && !context.cancellationToken().isCancelled()) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
			working = registry.byStatus(SubagentJobStatus.QUEUED, SubagentJobStatus.RUNNING);
		}
		List<SubagentJob> all = registry.byStatus(SubagentJobStatus.values());
		String states = all.stream().map(job -> job.subagentId() + " " + job.status().name().toLowerCase())
			.collect(Collectors.joining(", "));
		return (working.isEmpty() ? "All subagents have ended: " : "Still working: ") + states + ".";
	}

	/** Runs the job's agent on its task. */
	private static void work(SubagentJob job, ToolContext lead, AgentExecution parent, AgentEventListener listener,
			ConversationLogListener logs) {
		job.started();
		if (logs != null) {
			logs.recordSubagentRunning(job.subagentId());
		}
		ToolContext context = lead.forDetachedSubagent(new TransactionScope(lead.cancellationToken()),
			lead.cancellationToken());
		Conversation conversation = new Conversation();
		conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(),
			List.of(new TextContent(job.task()))));
		SubagentInbox inbox = new SubagentInbox();
		try (var binding = SubagentInboxBinding.bind(inbox)) {
			AgentRunner.RecordedRun run = AgentRunner.run(job.targetAgentName(), conversation, new SummarizingStrategy(),
				context, listener, parent, null, parent == null ? null : parent.getSession(), lead.runInfo());
			job.readingList().addAll(context.readingList());
			SubagentResult result = new SubagentResult(run.response(), run.result());
			String runId = run.execution() == null ? null : run.execution().getRunId();
			// The lead's log has the job's end before the lead, waiting for it, sees it.
			switch (run.result().stopReason()) {
				case ERROR, CONTEXT_OVERFLOW -> {
					if (logs != null) {
						logs.recordSubagentFailed(job.subagentId(), run.result().errorMessage(), runId);
					}
					job.failed(run.result().errorMessage());
				}
				case ABORTED -> {
					if (logs != null) {
						logs.recordSubagentCancelled(job.subagentId(), runId);
					}
					job.cancelled();
				}
				default -> {
					if (logs != null) {
						logs.recordSubagentCompleted(job.subagentId(), result, runId);
					}
					job.finished(result);
				}
			}
		} catch (RuntimeException ex) {
			Logger.error("Subagent " + job.subagentId() + " (" + job.targetAgentName() + ") failed.", ex,
				SubagentTools.class);
			String error = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
			if (logs != null) {
				logs.recordSubagentFailed(job.subagentId(), error, null);
			}
			job.failed(error);
		} finally {
			inbox.closeIfEmpty();
			context.transaction().close();
		}
	}

	/** The threads the subagents work on, as many as the runtime allows at the same time. */
	private static synchronized ExecutorService workers() {
		if (_workers == null) {
			AgentRuntimeService runtime = AgentRuntimeService.getInstance();
			_workers = Executors.newFixedThreadPool(runtime == null ? 4 : runtime.getSubagentWorkers(), runnable -> {
				Thread thread = new Thread(runnable, "subagent");
				thread.setDaemon(true);
				return thread;
			});
		}
		return _workers;
	}

}
