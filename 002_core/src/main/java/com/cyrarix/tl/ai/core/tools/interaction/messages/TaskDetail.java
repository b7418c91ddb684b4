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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detailed information about a single task including dependency associations.
 */
public class TaskDetail extends AbstractDataObject implements ReflectiveDataObject {

	/** Type literal for {@link TaskDetail}. */
	public static final String TASK_DETAIL__TYPE = "TaskDetail";

	/**
	 * Creates a {@link TaskDetail} instance.
	 */
	public static TaskDetail create() {
		// A new instance starts with every string set to "" and both dependency lists empty but
		// non-null.
		return new TaskDetail();
	}

	/** Identifier for property {@link #getTaskId()}. */
	public static final String TASK_ID__PROP = "taskId";

	/**
	 * Unique identifier of the task.
	 */
	private String _taskId = "";

	/** Identifier for property {@link #getStatus()}. */
	public static final String STATUS__PROP = "status";

	/**
	 * Current status of the task.
	 */
	private String _status = "";

	/** Identifier for property {@link #getSubject()}. */
	public static final String SUBJECT__PROP = "subject";

	/**
	 * Short title of the task.
	 */
	private String _subject = "";

	/** Identifier for property {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";

	/**
	 * Full task description, may be empty.
	 */
	private String _description = "";

	/** Identifier for property {@link #getActiveForm()}. */
	public static final String ACTIVE_FORM__PROP = "activeForm";

	/**
	 * Form of the task text shown while the task is active.
	 */
	private String _activeForm = "";

	/** Identifier for property {@link #getOwner()}. */
	public static final String OWNER__PROP = "owner";

	/**
	 * Owner assigned to the task, may be empty.
	 */
	private String _owner = "";

	/** Identifier for property {@link #getBlocks()}. */
	public static final String BLOCKS__PROP = "blocks";

	/**
	 * Unique IDs of tasks that are blocked by this task.
	 * 
	 * <p>
	 * Bidirectional to getBlockedBy.
	 * </p>
	 */
	private final List<String> _blocks = new ArrayList<>();

	/** Identifier for property {@link #getBlockedBy()}. */
	public static final String BLOCKED_BY__PROP = "blockedBy";

	/**
	 * Unique IDs of tasks blocking this task, therefore upstream dependencies.
	 * 
	 * <p>
	 * Bidirectional to getBlocks.
	 * </p>
	 */
	private final List<String> _blockedBy = new ArrayList<>();

	/**
	 * Property names in serialization order; writeFields emits them in this same order, ending
	 * with the two array properties.
	 */
	static final List<String> PROPERTIES = Collections
			.unmodifiableList(Arrays.asList(new String[]{ TASK_ID__PROP, STATUS__PROP, SUBJECT__PROP, DESCRIPTION__PROP,
				ACTIVE_FORM__PROP, OWNER__PROP, BLOCKS__PROP, BLOCKED_BY__PROP, }));

	/**
	 * Empty, so every property, including both dependency lists, is both read and written.
	 */
	static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(
		Arrays.asList(new String[] {})));

	/**
	 * Create a {@link TaskDetail} instance.
	 *
	 * @see #create()
	 */
	protected TaskDetail() {
		// Use create factory method instead.
	}

	/**
	 * The value of {@link #getTaskId()}.
	 */
	public final String getTaskId() {
		return _taskId;
	}

	/**
	 * Setter for {@link #getTaskId()}.
	 */
	public TaskDetail setTaskId(String value) {
		internalSetTaskId(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getTaskId()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getTaskId()}.
	 * </p>
	 */
	protected final void internalSetTaskId(String value) {
		_taskId = value;
	}

	/**
	 * The value of {@link #getStatus()}.
	 */
	public final String getStatus() {
		return _status;
	}

	/**
	 * Setter for {@link #getStatus()}.
	 */
	public TaskDetail setStatus(String value) {
		internalSetStatus(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getStatus()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getStatus()}.
	 * </p>
	 */
	protected final void internalSetStatus(String value) {
		_status = value;
	}

	/**
	 * The value of {@link #getSubject()}.
	 */
	public final String getSubject() {
		return _subject;
	}

	/**
	 * Setter for {@link #getSubject()}.
	 */
	public TaskDetail setSubject(String value) {
		internalSetSubject(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getSubject()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getSubject()}.
	 * </p>
	 */
	protected final void internalSetSubject(String value) {
		_subject = value;
	}

	/**
	 * The value of {@link #getDescription()}.
	 */
	public final String getDescription() {
		return _description;
	}

	/**
	 * Setter for {@link #getDescription()}.
	 */
	public TaskDetail setDescription(String value) {
		internalSetDescription(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getDescription()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getDescription()}.
	 * </p>
	 */
	protected final void internalSetDescription(String value) {
		_description = value;
	}

	/**
	 * The value of {@link #getActiveForm()}.
	 */
	public final String getActiveForm() {
		return _activeForm;
	}

	/**
	 * Setter for {@link #getActiveForm()}.
	 */
	public TaskDetail setActiveForm(String value) {
		internalSetActiveForm(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getActiveForm()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getActiveForm()}.
	 * </p>
	 */
	protected final void internalSetActiveForm(String value) {
		_activeForm = value;
	}

	/**
	 * The value of {@link #getOwner()}.
	 */
	public final String getOwner() {
		return _owner;
	}

	/**
	 * Setter for {@link #getOwner()}.
	 */
	public TaskDetail setOwner(String value) {
		internalSetOwner(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getOwner()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getOwner()}.
	 * </p>
	 */
	protected final void internalSetOwner(String value) {
		_owner = value;
	}

	/**
	 * The value of {@link #getBlocks()}.
	 */
	public final List<String> getBlocks() {
		// Returns the live internal list, not a copy; changes made through it show up in this
		// object and in whatever is serialized next.
		return this._blocks;
	}

	/**
	 * Setter for {@link #getBlocks()}.
	 */
	public TaskDetail setBlocks(List<? extends String> value) {
		internalSetBlocks(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getBlocks()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getBlocks()}.
	 * </p>
	 */
	protected final void internalSetBlocks(List<? extends String> value) {
		// Clearing first and then copying makes this a replace, not an append. The final list
		// keeps its identity, so any reference taken earlier from getBlocks() sees the new
		// contents. Passing null throws a NullPointerException from addAll after the list has
		// already been cleared, which leaves the property empty.
		_blocks.clear();
		// Duplicates and order are kept as given. For example, ["a","a","b"] is stored as three
		// entries.
		_blocks.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getBlocks()} property.
	 */
	public TaskDetail addBlock(String value) {
		internalAddBlock(value);
		return this;
	}

	/**
	 * Internal implementation allowing modifications on the {@link #getBlocks()} property.
	 *
	 * <p>
	 * Allows subclasses to override the behavior of modifying the {@link #getBlocks()} property.
	 * </p>
	 */
	protected final void internalAddBlock(String value) {
		// No check for duplicates is made, so adding the same ID twice stores it twice.
		_blocks.add(value);
	}

	/**
	 * Removes a value from the {@link #getBlocks()} property.
	 */
	public final void removeBlock(String value) {
		// Only the first matching entry is removed. For example, removing "a" from ["a","a"]
		// leaves ["a"].
		_blocks.remove(value);
	}

	/**
	 * The value of {@link #getBlockedBy()}.
	 */
	public final List<String> getBlockedBy() {
		// Returns the live internal list, in the same way as getBlocks().
		return this._blockedBy;
	}

	/**
	 * Setter for {@link #getBlockedBy()}.
	 */
	public TaskDetail setBlockedBy(List<? extends String> value) {
		internalSetBlockedBy(value);

		return this;
	}

	/**
	 * Internal setter for {@link #getBlockedBy()}.
	 * <p>
	 * Allows subclasses to override the behavior of setting a new value to property
	 * {@link #getBlockedBy()}.
	 * </p>
	 */
	protected final void internalSetBlockedBy(List<? extends String> value) {
		// Works like internalSetBlocks: the contents are replaced in place, and a null argument
		// leaves the list empty before the exception is thrown.
		_blockedBy.clear();
		_blockedBy.addAll(value);
	}

	/**
	 * Adds a value to the {@link #getBlockedBy()} property.
	 */
	public TaskDetail addBlockedBy(String value) {
		internalAddBlockedBy(value);
		return this;
	}

	/**
	 * Internal implementation allowing modifications on the {@link #getBlockedBy()} property.
	 *
	 * <p>
	 * Allows subclasses to override the behavior of modifying the {@link #getBlockedBy()} property.
	 * </p>
	 */
	protected final void internalAddBlockedBy(String value) {
		_blockedBy.add(value);
	}

	/**
	 * Removes a value from the {@link #getBlockedBy()} property.
	 */
	public final void removeBlockedBy(String value) {
		_blockedBy.remove(value);
	}

	@Override
	public String jsonType() {
		return TASK_DETAIL__TYPE;
	}

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case TASK_ID__PROP: return getTaskId();
			case STATUS__PROP: return getStatus();
			case SUBJECT__PROP: return getSubject();
			case DESCRIPTION__PROP: return getDescription();
			case ACTIVE_FORM__PROP: return getActiveForm();
			case OWNER__PROP: return getOwner();
			// The live list is returned, not a snapshot.
			case BLOCKS__PROP: return getBlocks();
			case BLOCKED_BY__PROP: return getBlockedBy();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case TASK_ID__PROP: internalSetTaskId((String) value); break; 
			case STATUS__PROP: internalSetStatus((String) value); break; 
			case SUBJECT__PROP: internalSetSubject((String) value); break; 
			case DESCRIPTION__PROP: internalSetDescription((String) value); break; 
			case ACTIVE_FORM__PROP: internalSetActiveForm((String) value); break; 
			case OWNER__PROP: internalSetOwner((String) value); break; 
			// The value is converted with Conversions.asList and its elements are copied into the
			// existing list.
			case BLOCKS__PROP: internalSetBlocks(Conversions.asList(String.class, value)); break; 
			case BLOCKED_BY__PROP: internalSetBlockedBy(Conversions.asList(String.class, value)); break; 
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static TaskDetail readTaskDetail(JsonReader in) throws IOException {
		TaskDetail result = new TaskDetail();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/** Serializes all properties of this type including supertypes to the given writer. */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(TASK_ID__PROP);
		out.value(getTaskId());
		out.name(STATUS__PROP);
		out.value(getStatus());
		out.name(SUBJECT__PROP);
		out.value(getSubject());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(ACTIVE_FORM__PROP);
		out.value(getActiveForm());
		out.name(OWNER__PROP);
		out.value(getOwner());
		out.name(BLOCKS__PROP);
		out.beginArray();
		// An element that is null is passed on to out.value as is; nothing here filters nulls out.
		for (String x : getBlocks()) {
			out.value(x);
		}
		out.endArray();
		out.name(BLOCKED_BY__PROP);
		out.beginArray();
		for (String x : getBlockedBy()) {
			out.value(x);
		}
		out.endArray();
	}

	/** Reads a field of this instance from the given {@link JsonReader}. */
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TASK_ID__PROP: {
				setTaskId(JsonUtil.nextStringOptional(in));
				break;
			}
			case STATUS__PROP: {
				setStatus(JsonUtil.nextStringOptional(in));
				break;
			}
			case SUBJECT__PROP: {
				setSubject(JsonUtil.nextStringOptional(in));
				break;
			}
			case DESCRIPTION__PROP: {
				setDescription(JsonUtil.nextStringOptional(in));
				break;
			}
			case ACTIVE_FORM__PROP: {
				setActiveForm(JsonUtil.nextStringOptional(in));
				break;
			}
			case OWNER__PROP: {
				setOwner(JsonUtil.nextStringOptional(in));
				break;
			}
			case BLOCKS__PROP: {
				// Elements are gathered into a fresh list and passed to setBlocks at the end, so
				// the stored list is replaced rather than appended to. If reading fails partway
				// through, the old contents stay in place.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// nextStringOptional lets an array element be JSON null, so null entries can
					// end up in the list.
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setBlocks(newValue);
				break;
			}
			case BLOCKED_BY__PROP: {
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setBlockedBy(newValue);
				break;
			}
			default:
				// Unknown field names are handed to the supertype, which decides whether to skip
				// them or reject them.
				super.readField(in, field);
		}
	}

}
