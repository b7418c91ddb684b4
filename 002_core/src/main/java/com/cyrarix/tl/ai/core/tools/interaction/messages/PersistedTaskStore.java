/*
 * Groups persisted tasks into one JSON document together with the integer highWaterMark counter.
 * readPersistedTaskStore reads the counter and hands each element of the tasks array to
 * PersistedTask.readPersistedTask, while writeFields writes each task through its own writeTo, so
 * the nested task format is defined by the task class alone. The counter and the list are
 * independent fields, and nothing here checks one against the other.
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

public class PersistedTaskStore extends AbstractDataObject implements ReflectiveDataObject {

    public static PersistedTaskStore create() {
        return new PersistedTaskStore();
    }

    /**
     * Starts at 0 and accepts any int, negative values included.
     */
    private int _highWaterMark;

    private final List<PersistedTask> _tasks;

    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList("highWaterMark", "tasks"
    ));

    static final Set<String> TRANSIENT_PROPERTIES;
    static {
        HashSet<String> tmp = new HashSet<>();
        tmp.addAll(Arrays.asList(new String[] {  }));
        TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
    }

    public static final String PERSISTED_TASK_STORE__TYPE = "PersistedTaskStore";

    public static final String HIGH_WATER_MARK__PROP = "highWaterMark";

    public static final String TASKS__PROP = "tasks";

    /**
     * A new store has highWaterMark 0 and no tasks.
     */
    protected PersistedTaskStore() {
        this._highWaterMark = 0;
        this._tasks = new ArrayList<PersistedTask>();
    }

    /**
     * Highest task number handed out so far.
     */
    public final int getHighWaterMark() {
        return _highWaterMark;
    }

    /**
     * @see #getHighWaterMark()
     */
    public PersistedTaskStore setHighWaterMark(int value) {
        internalSetHighWaterMark(value);
        return this;
    }

    protected final void internalSetHighWaterMark(int value) {
        _highWaterMark = value;
    }

    /**
     * All stored tasks.
     */
    public final List<PersistedTask> getTasks() {
        // Returns the internal list itself, so changes made through it bypass addTask and
        // removeTask.
        return _tasks;
    }

    /**
     * @see #getTasks()
     */
    public PersistedTaskStore setTasks(List<? extends PersistedTask> value) {
        internalSetTasks(value);
        return this;
    }

    /**
     * The null check runs before clear, so a rejected null leaves the existing tasks in place;
     * null elements inside the list are not checked.
     */
    protected final void internalSetTasks(List<? extends PersistedTask> value) {
        if (value == null) throw new IllegalArgumentException("Property 'tasks' cannot be null.");
        _tasks.clear();
        _tasks.addAll(value);
    }

    /**
     * @see #getTasks()
     */
    public PersistedTaskStore addTask(PersistedTask value) {
        internalAddTask(value);
        return this;
    }

    protected final void internalAddTask(PersistedTask value) {
        // No duplicate check, so the same task object can appear twice.
        _tasks.add(value);
    }

    /**
     * @see #getTasks()
     */
    public final void removeTask(PersistedTask value) {
        // Removes only the first entry for which equals matches; an absent task is ignored.
        _tasks.remove(value);
    }

    @Override
    public String jsonType() {
        return PERSISTED_TASK_STORE__TYPE;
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
            case "highWaterMark": return getHighWaterMark();
            case "tasks": return getTasks();
            default: return null;
        }
    }

    @Override
    public void set(String field, Object value) {
        switch(field) {
            // A null value fails on unboxing with NullPointerException, and a non-Integer value
            // throws ClassCastException.
            case "highWaterMark": internalSetHighWaterMark((Integer) value); break;
            case "tasks": internalSetTasks(Conversions.asList(PersistedTask.class, value)); break;
        }
    }

    /**
     * Reads a new instance from the given reader.
     */
    public static PersistedTaskStore readPersistedTaskStore(JsonReader in) throws IOException {
        PersistedTaskStore result = new PersistedTaskStore();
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
        out.name(HIGH_WATER_MARK__PROP);
        // Written as a JSON number and read back with in.nextInt.
        out.value(getHighWaterMark());
        out.name(TASKS__PROP);
        out.beginArray();
        for (PersistedTask x : getTasks()) {
            x.writeTo(out);
        }
        out.endArray();
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        switch (field) {
            case HIGH_WATER_MARK__PROP: {
                setHighWaterMark(in.nextInt());
                break;
            }
            case TASKS__PROP: {
                // Each array element is parsed into a new PersistedTask; the finished list then
                // replaces the current tasks through setTasks.
                List<PersistedTask> newValue = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    newValue.add(PersistedTask.readPersistedTask(in));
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
