/*
 * Wraps a list of TaskSummary objects as one JSON object with a single tasks array. Reading builds
 * each element with TaskSummary.readTaskSummary and writing calls each element's writeTo, so the
 * element format comes from TaskSummary. The list field is final: setters change its contents, and
 * getTasks hands out that same list.
 */
package com.cyrarix.tl.ai.core.tools.interaction.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;
import de.haumacher.msgbuf.util.Conversions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskListResponse extends AbstractDataObject implements ReflectiveDataObject {

    public static TaskListResponse create() {
        return new TaskListResponse();
    }

    /**
     * Never null: created in the constructor and afterwards only cleared and refilled.
     */
    private final List<TaskSummary> _tasks;

    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList("tasks"
    ));

    static final Set<String> TRANSIENT_PROPERTIES;
    static {
        HashSet<String> tmp = new HashSet<>();
        tmp.addAll(Arrays.asList(new String[] {  }));
        TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
    }

    public static final String TASK_LIST_RESPONSE__TYPE = "TaskListResponse";

    public static final String TASKS__PROP = "tasks";

    protected TaskListResponse() {
        this._tasks = new ArrayList<TaskSummary>();
    }

    /**
     * List of task summaries.
     */
    public final List<TaskSummary> getTasks() {
        // Returns the live list, so edits made through it change this response.
        return _tasks;
    }

    /**
     * @see #getTasks()
     */
    public TaskListResponse setTasks(List<? extends TaskSummary> value) {
        internalSetTasks(value);
        return this;
    }

    /**
     * Rejects null before clearing, so a failed call keeps the current entries; on success the
     * elements are copied into the internal list.
     */
    protected final void internalSetTasks(List<? extends TaskSummary> value) {
        if (value == null) throw new IllegalArgumentException("Property 'tasks' cannot be null.");
        _tasks.clear();
        _tasks.addAll(value);
    }

    /**
     * @see #getTasks()
     */
    public TaskListResponse addTask(TaskSummary value) {
        internalAddTask(value);
        return this;
    }

    protected final void internalAddTask(TaskSummary value) {
        _tasks.add(value);
    }

    /**
     * @see #getTasks()
     */
    public final void removeTask(TaskSummary value) {
        // Drops only the first matching entry; an entry that is not present is ignored.
        _tasks.remove(value);
    }

    @Override
    public String jsonType() {
        return TASK_LIST_RESPONSE__TYPE;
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
        switch(field) {
            case "tasks": return getTasks();
            default: return null;
        }
    }

    @Override
    public void set(String field, Object value) {
        switch(field) {
            // Unknown names are ignored without error.
            case "tasks": internalSetTasks(Conversions.asList(TaskSummary.class, value)); break;
        }
    }

    /**
     * Reads a new instance from the given reader.
     */
    public static TaskListResponse readTaskListResponse(JsonReader in) throws IOException {
        TaskListResponse result = new TaskListResponse();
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
        out.name(TASKS__PROP);
        out.beginArray();
        // Elements are written in list order; an empty list writes tasks as [].
        for (TaskSummary x : getTasks()) {
            x.writeTo(out);
        }
        out.endArray();
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        switch (field) {
            case TASKS__PROP: {
                // The array is collected in full before setTasks replaces the contents, so reading
                // replaces any earlier entries.
                List<TaskSummary> newValue = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    newValue.add(TaskSummary.readTaskSummary(in));
                }
                in.endArray();
                setTasks(newValue);
                break;
            }
            default:
                super.readField(in, field);
                break;
        }
    }

}
