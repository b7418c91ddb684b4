package com.cyrarix.tl.ai.core.tools.interaction.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Compact entry of a task in a task list: id, status, subject, owner and the tasks it waits for.
 */
public class TaskSummary extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link TaskSummary}. */
	public static final String TASK_SUMMARY__TYPE = "TaskSummary";

	/** Identifier for property {@link #getTaskId()}. */
	public static final String TASK_ID__PROP = "taskId";

	/** Identifier for property {@link #getStatus()}. */
	public static final String STATUS__PROP = "status";

	/** Identifier for property {@link #getSubject()}. */
	public static final String SUBJECT__PROP = "subject";

	/** Identifier for property {@link #getOwner()}. */
	public static final String OWNER__PROP = "owner";

	/** Identifier for property {@link #getBlockedBy()}. */
	public static final String BLOCKED_BY__PROP = "blockedBy";

	/**
	 * Creates a {@link TaskSummary} instance.
	 */
	public static TaskSummary create() {
		return new TaskSummary();
	}

	private String _taskId = "";

	private String _status = "";

	private String _subject = "";

	private String _owner = "";

	private final List<String> _blockedBy = new ArrayList<>();

	/**
	 * Creates a {@link TaskSummary} instance.
	 *
	 * @see #create()
	 */
	protected TaskSummary() {
		super();
	}

	/** The id of the task. */
	public final String getTaskId() {
		return _taskId;
	}

	/** @see #getTaskId() */
	public TaskSummary setTaskId(String value) {
		_taskId = value;
		return this;
	}

	/** The status of the task. */
	public final String getStatus() {
		return _status;
	}

	/** @see #getStatus() */
	public TaskSummary setStatus(String value) {
		_status = value;
		return this;
	}

	/** The subject of the task. */
	public final String getSubject() {
		return _subject;
	}

	/** @see #getSubject() */
	public TaskSummary setSubject(String value) {
		_subject = value;
		return this;
	}

	/** Who works on the task. */
	public final String getOwner() {
		return _owner;
	}

	/** @see #getOwner() */
	public TaskSummary setOwner(String value) {
		_owner = value;
		return this;
	}

	/** The ids of the tasks that must be done first. */
	public final List<String> getBlockedBy() {
		return _blockedBy;
	}

	/** @see #getBlockedBy() */
	public TaskSummary setBlockedBy(List<? extends String> value) {
		if (value == null)
			throw new IllegalArgumentException("Property 'blockedBy' cannot be null.");
		_blockedBy.clear();
		_blockedBy.addAll(value);
		return this;
	}

	/** @see #getBlockedBy() */
	public TaskSummary addBlockedBy(String value) {
		_blockedBy.add(value);
		return this;
	}

	@Override
	public String jsonType() {
		return TASK_SUMMARY__TYPE;
	}

	/** The fields of this class. */
	static final List<String> PROPERTIES = Collections.unmodifiableList(
		Arrays.asList(TASK_ID__PROP, STATUS__PROP, SUBJECT__PROP, OWNER__PROP, BLOCKED_BY__PROP));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		return Set.of();
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case TASK_ID__PROP: return getTaskId();
			case STATUS__PROP: return getStatus();
			case SUBJECT__PROP: return getSubject();
			case OWNER__PROP: return getOwner();
			case BLOCKED_BY__PROP: return getBlockedBy();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TASK_ID__PROP: setTaskId((String) value); break;
			case STATUS__PROP: setStatus((String) value); break;
			case SUBJECT__PROP: setSubject((String) value); break;
			case OWNER__PROP: setOwner((String) value); break;
			case BLOCKED_BY__PROP: setBlockedBy(Conversions.asList(String.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static TaskSummary readTaskSummary(JsonReader in) throws IOException {
		TaskSummary result = new TaskSummary();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(TASK_ID__PROP);
		out.value(getTaskId());
		out.name(STATUS__PROP);
		out.value(getStatus());
		out.name(SUBJECT__PROP);
		out.value(getSubject());
		out.name(OWNER__PROP);
		out.value(getOwner());
		out.name(BLOCKED_BY__PROP);
		out.beginArray();
		for (String x : getBlockedBy()) {
			out.value(x);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TASK_ID__PROP: setTaskId(JsonUtil.nextStringOptional(in)); break;
			case STATUS__PROP: setStatus(JsonUtil.nextStringOptional(in)); break;
			case SUBJECT__PROP: setSubject(JsonUtil.nextStringOptional(in)); break;
			case OWNER__PROP: setOwner(JsonUtil.nextStringOptional(in)); break;
			case BLOCKED_BY__PROP: {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(in.nextString());
				}
				in.endArray();
				setBlockedBy(newValue);
				break;
			}
			default: super.readField(in, field);
		}
	}
}
