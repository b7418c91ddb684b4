/*
 * Carries the three string values that describe one task in a reply: its ID, status and subject.
 * Each field starts as an empty string and writeFields writes all three on every call, so output
 * always has the three keys. readTaskResponse fills a fresh instance, with readField handling
 * these three names and passing any others to the superclass.
 */
package com.cyrarix.tl.ai.core.tools.interaction.messages;

import de.haumacher.msgbuf.data.AbstractDataObject;
import de.haumacher.msgbuf.data.ReflectiveDataObject;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonUtil;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TaskResponse extends AbstractDataObject implements ReflectiveDataObject {

    /**
     * Public factory, needed because the constructor is protected.
     */
    public static TaskResponse create() {
        return new TaskResponse();
    }

    private String _taskId;

    private String _status;

    private String _subject;

    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList("taskId", "status", "subject"
    ));

    static final Set<String> TRANSIENT_PROPERTIES;
    static {
        HashSet<String> tmp = new HashSet<>();
        tmp.addAll(Arrays.asList(new String[] {  }));
        TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
    }

    public static final String TASK_RESPONSE__TYPE = "TaskResponse";

    public static final String TASK_ID__PROP = "taskId";

    public static final String STATUS__PROP = "status";

    public static final String SUBJECT__PROP = "subject";

    /**
     * Defaults are "", so a response built with create() and no setters writes three empty
     * strings.
     */
    protected TaskResponse() {
        this._taskId = "";
        this._status = "";
        this._subject = "";
    }

    /**
     * Task ID.
     */
    public final String getTaskId() {
        return _taskId;
    }

    /**
     * @see #getTaskId()
     */
    public TaskResponse setTaskId(String value) {
        internalSetTaskId(value);
        return this;
    }

    /**
     * No check on the value; null is stored as given.
     */
    protected final void internalSetTaskId(String value) {
        _taskId = value;
    }

    /**
     * Current status.
     */
    public final String getStatus() {
        return _status;
    }

    /**
     * @see #getStatus()
     */
    public TaskResponse setStatus(String value) {
        internalSetStatus(value);
        return this;
    }

    protected final void internalSetStatus(String value) {
        _status = value;
    }

    /**
     * Subject line for display.
     */
    public final String getSubject() {
        return _subject;
    }

    /**
     * @see #getSubject()
     */
    public TaskResponse setSubject(String value) {
        internalSetSubject(value);
        return this;
    }

    protected final void internalSetSubject(String value) {
        _subject = value;
    }

    @Override
    public String jsonType() {
        return TASK_RESPONSE__TYPE;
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
        // Unknown names return null.
        switch(field) {
            case "taskId": return getTaskId();
            case "status": return getStatus();
            case "subject": return getSubject();
            default: return null;
        }
    }

    @Override
    public void set(String field, Object value) {
        // A value that is not a String throws ClassCastException; unknown names change nothing.
        switch(field) {
            case "taskId": internalSetTaskId((String) value); break;
            case "status": internalSetStatus((String) value); break;
            case "subject": internalSetSubject((String) value); break;
        }
    }

    /**
     * Reads a new instance from the given reader.
     */
    public static TaskResponse readTaskResponse(JsonReader in) throws IOException {
        TaskResponse result = new TaskResponse();
        result.readContent(in);
        return result;
    }

    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        writeContent(out);
    }

    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // Superclass fields come first, then taskId, status and subject in PROPERTIES order.
        super.writeFields(out);
        out.name(TASK_ID__PROP);
        out.value(getTaskId());
        out.name(STATUS__PROP);
        out.value(getStatus());
        out.name(SUBJECT__PROP);
        out.value(getSubject());
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        switch (field) {
            // Each key found in the input replaces the current value; keys that are absent keep
            // their defaults.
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
            default:
                // Names not handled here go to the superclass.
                super.readField(in, field);
                break;
        }
    }

}
