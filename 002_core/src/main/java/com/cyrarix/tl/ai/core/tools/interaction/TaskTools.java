/*
 * Keeps a task list per agent session for the tools called in a run, storing each task as an
 * AgentTask object whose content holds the whole PersistedTask as JSON. Every tool first finds the
 * recorded run with runOf. It then collects the session's AgentTask objects in ordinal order with
 * tasksOf and rebuilds a PersistedTaskStore from their content with load. Because load adds tasks
 * in the order of the objects, a task's index in the store is also the index of its object, and
 * updateTask relies on that to write a task back. Writes go through write inside
 * AgentExecutionStore.inTransaction, which also records the run that last touched the object.
 */
package com.cyrarix.tl.ai.core.tools.interaction;

import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.AgentTask;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.core.tools.interaction.messages.PersistedTask;
import com.cyrarix.tl.ai.core.tools.interaction.messages.PersistedTaskStore;
import com.cyrarix.tl.ai.core.tools.interaction.messages.TaskDetail;
import com.cyrarix.tl.ai.core.tools.interaction.messages.TaskListResponse;
import com.cyrarix.tl.ai.core.tools.interaction.messages.TaskResponse;
import com.cyrarix.tl.ai.core.tools.interaction.messages.TaskSummary;
import com.cyrarix.tl.ai.core.tools.util.DataClassSerializer;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.json.JsonReader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The task list of the run's session: numbered tasks with a subject, a description, an active form,
 * a status, an owner and the tasks they block and are blocked by. Each task is kept as an
 * {@link AgentTask} of the session, its number as the ordinal and the whole task as the content
 * ({@link PersistedTask}). Tasks are never removed, so a number is never handed out twice.
 */
public class TaskTools {

	/** The state of a new task. */
	static final String PENDING = "pending";

	/** The states a task may have. */
	static final List<String> STATUSES = List.of(PENDING, "in_progress", "completed");

	/** The state of a task that blocks nothing any more. */
	static final String COMPLETED = "completed";

	/**
	 * Returned by every tool when runOf gives null: the context is no ToolContext, it has no
	 * execution handle, the handle yields no run, or the run has no session.
	 */
	private static final String NO_LIST = "Error: a task list is kept only within a recorded agent run.";

	/**
	 * Adds a task to the list.
	 */
	@ToolMethod(mode = ToolMode.USER_SCOPED, group = "interaction", marking = AnswerMarking.NONE,
		description = "Add a task to the task list of this conversation, for work of several steps: one task a"
			+ " step. The task starts as pending; the answer gives its id. Mark it in_progress when you start it"
			+ " and completed when it is done, with updateTask.")
	public String createTask(
			@P("A short title of the task, in the imperative, e.g. 'Read the pricing page'.")
			String subject,
			@P("What is to be done, and how to tell that it is done.")
			String description,
			@P(value = "Optional: the subject in the present continuous, shown while the task is worked on, e.g."
				+ " 'Reading the pricing page'.", required = false)
			String activeForm,
			ToolExecutionContext context) {
		AgentExecution run = runOf(context);
		if (run == null) {
			return NO_LIST;
		}
		if (subject == null || subject.isBlank()) {
			return "Error: subject is required.";
		}
		// The next number comes from the highest ordinal seen, not from the task count. With
		// ordinals 1, 2 and 5 the mark is 5, so the new task gets 6.
		List<AgentTask> objects = tasksOf(run.getSession());
		PersistedTaskStore list = load(objects);
		int number = list.getHighWaterMark() + 1;
		// The subject is stripped. A missing description or active form is stored as the empty
		// string by text().
		PersistedTask task = PersistedTask.create().setId(Integer.toString(number)).setSubject(subject.strip())
			.setDescription(text(description)).setActiveForm(text(activeForm)).setStatus(PENDING);
		// The ordinal is set here directly; write fills the id, texts, status, JSON content and
		// the touching run.
		AgentExecutionStore.inTransaction("Create task", () -> {
			AgentTask object = TlAiExecutionFactory.getInstance().createAgentTask();
			object.setSession(run.getSession());
			object.setOrdinal(number);
			write(object, task, run);
			return object;
		});
		// The answer carries only id, status and subject, which is enough for the caller to refer
		// to the task later.
		return DataClassSerializer.toJson(response(task), TaskTools.class, "createTask()");
	}

	/**
	 * Everything about one task.
	 */
	@ToolMethod(mode = ToolMode.READ, group = "interaction", concurrencySafe = true, marking = AnswerMarking.NONE,
		description = "Read one task of the task list of this conversation: subject, description, active form,"
			+ " status, owner, the tasks it blocks and the tasks it is blocked by.")
	public String getTask(
			@P("The id of the task.")
			String taskId,
			ToolExecutionContext context) {
		AgentExecution run = runOf(context);
		if (run == null) {
			return NO_LIST;
		}
		// find strips the given id, so " 3 " finds task 3; a null id finds nothing and leads to
		// unknown().
		PersistedTask task = find(load(tasksOf(run.getSession())), taskId);
		if (task == null) {
			return unknown(taskId);
		}
		// Unlike listTasks, blocks and blockedBy are returned as stored, including tasks that are
		// already completed.
		TaskDetail detail = TaskDetail.create().setTaskId(task.getId()).setStatus(task.getStatus())
			.setSubject(task.getSubject()).setDescription(task.getDescription()).setActiveForm(task.getActiveForm())
			.setOwner(task.getOwner()).setBlocks(task.getBlocks()).setBlockedBy(task.getBlockedBy());
		return DataClassSerializer.toJson(detail, TaskTools.class, "getTask()");
	}

	/**
	 * Changes a task: its state, texts, owner, or the tasks it blocks and is blocked by.
	 */
	@ToolMethod(mode = ToolMode.USER_SCOPED, group = "interaction", marking = AnswerMarking.NONE,
		description = "Change a task of the task list of this conversation. Give only what changes. A task"
			+ " blocked by another waits until that one is completed; both tasks must be on the list. Each"
			+ " dependency is recorded on both tasks.")
	public String updateTask(
			@P("The id of the task.")
			String taskId,
			@P(value = "Optional: the new status: pending, in_progress or completed.", required = false)
			String status,
			@P(value = "Optional: the new subject.", required = false)
			String subject,
			@P(value = "Optional: the new description.", required = false)
			String description,
			@P(value = "Optional: the new active form.", required = false)
			String activeForm,
			@P(value = "Optional: who works on the task, e.g. the name of an agent.", required = false)
			String owner,
			@P(value = "Optional: ids of tasks that cannot start before this one is completed.", required = false)
			List<String> addBlocks,
			@P(value = "Optional: ids of tasks that must be completed before this one.", required = false)
			List<String> addBlockedBy,
			ToolExecutionContext context) {
		AgentExecution run = runOf(context);
		if (run == null) {
			return NO_LIST;
		}
		List<AgentTask> objects = tasksOf(run.getSession());
		PersistedTaskStore list = load(objects);
		PersistedTask task = find(list, taskId);
		if (task == null) {
			return unknown(taskId);
		}
		// The status is checked after stripping, so " completed " is accepted. An unknown status
		// is rejected before anything is changed.
		if (status != null && !STATUSES.contains(status.strip())) {
			return "Error: unknown status '" + status + "'; use one of " + STATUSES + ".";
		}
		List<String> blocks = addBlocks == null ? List.of() : addBlocks;
		List<String> blockedBy = addBlockedBy == null ? List.of() : addBlockedBy;
		// Every dependency id is checked before any field is touched, so one bad id leaves the
		// whole task list unchanged. An id that names this task itself is refused, compared after
		// stripping.
		for (String other : Stream.concat(blocks.stream(), blockedBy.stream()).toList()) {
			if (find(list, other) == null || task.getId().equals(other.strip())) {
				return "Error: '" + other + "' is no other task of this list, so task " + task.getId()
					+ " cannot depend on it. Nothing was changed.";
			}
		}
		// A null argument leaves its field as it is. A blank subject is also ignored, but a blank
		// description, active form or owner is stored as "" and so clears the field.
		if (status != null) {
			task.setStatus(status.strip());
		}
		if (subject != null && !subject.isBlank()) {
			task.setSubject(subject.strip());
		}
		if (description != null) {
			task.setDescription(description.strip());
		}
		if (activeForm != null) {
			task.setActiveForm(activeForm.strip());
		}
		if (owner != null) {
			task.setOwner(owner.strip());
		}
		// Collects every task whose JSON must be rewritten: this task plus each task on the other
		// side of a new dependency. An id given twice makes that task appear twice, and it is
		// written twice with the same content.
		List<PersistedTask> changed = new ArrayList<>(List.of(task));
		for (String id : blocks) {
			PersistedTask other = find(list, id);
			// For addBlocks this task is the blocking one; for addBlockedBy the other task is.
			link(task, other);
			changed.add(other);
		}
		for (String id : blockedBy) {
			PersistedTask other = find(list, id);
			link(other, task);
			changed.add(other);
		}
		AgentExecutionStore.inTransaction("Update task", () -> {
			for (PersistedTask each : changed) {
				// Maps each changed task back to its AgentTask by position, which holds because
				// load built the store in the order of objects.
				write(objects.get(list.getTasks().indexOf(each)), each, run);
			}
			return null;
		});
		return DataClassSerializer.toJson(response(task), TaskTools.class, "updateTask()");
	}

	/**
	 * All tasks, in the order they were created.
	 */
	@ToolMethod(mode = ToolMode.READ, group = "interaction", concurrencySafe = true, marking = AnswerMarking.NONE,
		description = "List the task list of this conversation: id, status, subject and owner of each task, and"
			+ " the tasks that must be completed before it.")
	public String listTasks(ToolExecutionContext context) {
		AgentExecution run = runOf(context);
		if (run == null) {
			return NO_LIST;
		}
		PersistedTaskStore list = load(tasksOf(run.getSession()));
		TaskListResponse result = TaskListResponse.create();
		for (PersistedTask task : list.getTasks()) {
			TaskSummary summary = TaskSummary.create().setTaskId(task.getId()).setStatus(task.getStatus())
				.setSubject(task.getSubject()).setOwner(task.getOwner());
			for (String id : task.getBlockedBy()) {
				// Only dependencies that are not yet completed are listed. For example, if task 3
				// is blocked by 1 and 2 and task 1 is completed, the summary of task 3 shows only
				// 2.
				if (!COMPLETED.equals(find(list, id).getStatus())) {
					summary.addBlockedBy(id);
				}
			}
			result.addTask(summary);
		}
		return DataClassSerializer.toJson(result, TaskTools.class, "listTasks()");
	}

	/** Records that the first task blocks the second, on both. */
	private static void link(PersistedTask blocking, PersistedTask blocked) {
		// Each side is added only if missing, so linking the same pair again changes nothing.
		if (!blocking.getBlocks().contains(blocked.getId())) {
			blocking.addBlock(blocked.getId());
		}
		if (!blocked.getBlockedBy().contains(blocking.getId())) {
			blocked.addBlockedBy(blocking.getId());
		}
	}

	/** The recorded run of the call, {@code null} when the run is not recorded in a session. */
	private static AgentExecution runOf(ToolExecutionContext context) {
		// The handle is read only when the context is a ToolContext that has one; get() may still
		// yield null, and that case is handled on the next line.
		AgentExecution run = context instanceof ToolContext toolContext && toolContext.executionHandle() != null
			? toolContext.executionHandle().get() : null;
		return run == null || run.getSession() == null ? null : run;
	}

	/** The tasks of the session, ordered by their numbers 1, 2, ... */
	private static List<AgentTask> tasksOf(AgentSession session) {
		List<AgentTask> result = new ArrayList<>();
		// Scans all AgentTask instances and keeps those of this session, compared by identity.
		for (AgentTask task : MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getAgentTaskType(), AgentTask.class)) {
			if (task.getSession() == session) {
				result.add(task);
			}
		}
		// Sorting by ordinal puts the tasks in creation order, because each new number is higher
		// than every earlier one.
		result.sort(Comparator.comparing(AgentTask::getOrdinal));
		return result;
	}

	/** The task list that the objects keep; its high-water mark is the highest number handed out. */
	private static PersistedTaskStore load(List<AgentTask> objects) {
		PersistedTaskStore list = PersistedTaskStore.create();
		for (AgentTask object : objects) {
			try {
				// Content that cannot be parsed fails the whole tool call with an
				// UncheckedIOException naming the task's id.
				list.addTask(PersistedTask.readPersistedTask(new JsonReader(new StringR(object.getContent()))));
			} catch (IOException ex) {
				throw new UncheckedIOException("Task " + object.getTaskId() + " cannot be read.", ex);
			}
			// The mark is the highest ordinal, not the count, so gaps in the numbering are kept.
			list.setHighWaterMark(Math.max(list.getHighWaterMark(), object.getOrdinal()));
		}
		return list;
	}

	/**
	 * Copies the id, subject and status into the object's own attributes, uses the subject as
	 * display name too, and keeps the full task as JSON content.
	 */
	private static void write(AgentTask object, PersistedTask task, AgentExecution run) {
		object.setTaskId(task.getId());
		object.setSubject(task.getSubject());
		object.setDisplayName(task.getSubject());
		object.setStatus(task.getStatus());
		object.setContent(DataClassSerializer.toJson(task, TaskTools.class, "write()"));
		object.setLastTouchedByExecution(run);
	}

	/**
	 * A linear search that strips only the id it looks for, not the ids stored on tasks.
	 */
	private static PersistedTask find(PersistedTaskStore list, String taskId) {
		for (PersistedTask task : list.getTasks()) {
			if (taskId != null && task.getId().equals(taskId.strip())) {
				return task;
			}
		}
		return null;
	}

	private static TaskResponse response(PersistedTask task) {
		return TaskResponse.create().setTaskId(task.getId()).setStatus(task.getStatus()).setSubject(task.getSubject());
	}

	private static String unknown(String taskId) {
		return "Error: there is no task '" + taskId + "' on the task list; listTasks shows the tasks.";
	}

	private static String text(String value) {
		return value == null ? "" : value.strip();
	}
}
