/*
 * Holds one task as a JSON-serializable record: six string properties plus two lists of task IDs
 * that link tasks to each other as blocker and blocked. Values come in through the fluent setters,
 * the add and remove list methods, the name-based set method, or readPersistedTask, which fills a
 * fresh instance through the inherited readContent while readField handles this type's property
 * names. Output goes the other way: writeTo calls the inherited writeContent, and writeFields
 * supplies every property in PROPERTIES order. Generic code can walk the fields by name through
 * get, set, properties and transientProperties without knowing the class.
 */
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

public class PersistedTask extends AbstractDataObject implements ReflectiveDataObject {

    /**
     * Public factory, needed because the constructor is protected; the new task has empty strings
     * and empty lists.
     */
    public static PersistedTask create() {
        return new PersistedTask();
    }

    private String _id;

    private String _subject;

    private String _description;

    private String _activeForm;

    private String _status;

    private String _owner;

    /**
     * Final list created once in the constructor; setters replace its contents instead of the list
     * itself, so a reference taken from getBlocks stays current.
     */
    private final List<String> _blocks;

    private final List<String> _blockedBy;

    /**
     * Property names in the order writeFields emits them; get and set switch on the same literals
     * and readField on the __PROP constants, so a new property must be added in all of these
     * places.
     */
    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList("id", "subject", "description",
            "activeForm", "status", "owner", "blocks", "blockedBy"));

    /**
     * Empty, so no property is excluded as transient.
     */
    static final Set<String> TRANSIENT_PROPERTIES;
    static {
        HashSet<String> tmp = new HashSet<>();
        tmp.addAll(Arrays.asList(new String[] {  }));
        TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
    }

    public static final String PERSISTED_TASK__TYPE = "PersistedTask";

    public static final String ID__PROP = "id";

    public static final String SUBJECT__PROP = "subject";

    public static final String DESCRIPTION__PROP = "description";

    public static final String ACTIVE_FORM__PROP = "activeForm";

    public static final String STATUS__PROP = "status";

    public static final String OWNER__PROP = "owner";

    public static final String BLOCKS__PROP = "blocks";

    public static final String BLOCKED_BY__PROP = "blockedBy";

    /**
     * Strings start as "" rather than null, so a task written before any setter runs carries ""
     * for each string property and [] for both lists.
     */
    protected PersistedTask() {
        this._id = "";
        this._subject = "";
        this._description = "";
        this._activeForm = "";
        this._status = "";
        this._owner = "";
        this._blocks = new ArrayList<String>();
        this._blockedBy = new ArrayList<String>();
    }

    /**
     * Task ID.
     */
    public final String getId() {
        return _id;
    }

    /**
     * @see #getId()
     */
    public PersistedTask setId(String value) {
        internalSetId(value);
        return this;
    }

    /**
     * Stores the value as given, with no null or format check, here or in the other string
     * setters.
     */
    protected final void internalSetId(String value) {
        _id = value;
    }

    /**
     * Brief title of the task.
     */
    public final String getSubject() {
        return _subject;
    }

    /**
     * @see #getSubject()
     */
    public PersistedTask setSubject(String value) {
        internalSetSubject(value);
        return this;
    }

    protected final void internalSetSubject(String value) {
        _subject = value;
    }

    /**
     * Detailed description of the task.
     */
    public final String getDescription() {
        return _description;
    }

    /**
     * @see #getDescription()
     */
    public PersistedTask setDescription(String value) {
        internalSetDescription(value);
        return this;
    }

    protected final void internalSetDescription(String value) {
        _description = value;
    }

    /**
     * Present continuous form of the subject.
     */
    public final String getActiveForm() {
        return _activeForm;
    }

    /**
     * @see #getActiveForm()
     */
    public PersistedTask setActiveForm(String value) {
        internalSetActiveForm(value);
        return this;
    }

    protected final void internalSetActiveForm(String value) {
        _activeForm = value;
    }

    /**
     * Task status.
     */
    public final String getStatus() {
        return _status;
    }

    /**
     * @see #getStatus()
     */
    public PersistedTask setStatus(String value) {
        internalSetStatus(value);
        return this;
    }

    protected final void internalSetStatus(String value) {
        _status = value;
    }

    /**
     * Owner of this task.
     */
    public final String getOwner() {
        return _owner;
    }

    /**
     * @see #getOwner()
     */
    public PersistedTask setOwner(String value) {
        internalSetOwner(value);
        return this;
    }

    protected final void internalSetOwner(String value) {
        _owner = value;
    }

    /**
     * Task IDs that this task blocks.
     */
    public final List<String> getBlocks() {
        // Returns the live internal list, so adding to or removing from it changes this task
        // directly, bypassing addBlock and removeBlock.
        return _blocks;
    }

    /**
     * @see #getBlocks()
     */
    public PersistedTask setBlocks(List<? extends String> value) {
        internalSetBlocks(value);
        return this;
    }

    /**
     * Clears the list and copies the argument's elements in, so later changes to the argument do
     * not reach this task; a null argument throws NullPointerException from addAll.
     */
    protected final void internalSetBlocks(List<? extends String> value) {
        _blocks.clear();
        _blocks.addAll(value);
    }

    /**
     * @see #getBlocks()
     */
    public PersistedTask addBlock(String value) {
        internalAddBlock(value);
        return this;
    }

    protected final void internalAddBlock(String value) {
        // Duplicates are kept: adding "3" twice leaves two entries.
        _blocks.add(value);
    }

    /**
     * @see #getBlocks()
     */
    public final void removeBlock(String value) {
        // List.remove(Object) drops only the first equal entry, so with ["3", "3"] one "3"
        // remains; an ID that is not present is ignored.
        _blocks.remove(value);
    }

    /**
     * Task IDs that block this task.
     */
    public final List<String> getBlockedBy() {
        return _blockedBy;
    }

    /**
     * @see #getBlockedBy()
     */
    public PersistedTask setBlockedBy(List<? extends String> value) {
        internalSetBlockedBy(value);
        return this;
    }

    /**
     * Same copy-in behaviour as internalSetBlocks.
     */
    protected final void internalSetBlockedBy(List<? extends String> value) {
        _blockedBy.clear();
        _blockedBy.addAll(value);
    }

    /**
     * @see #getBlockedBy()
     */
    public PersistedTask addBlockedBy(String value) {
        internalAddBlockedBy(value);
        return this;
    }

    protected final void internalAddBlockedBy(String value) {
        _blockedBy.add(value);
    }

    /**
     * @see #getBlockedBy()
     */
    public final void removeBlockedBy(String value) {
        _blockedBy.remove(value);
    }

    @Override
    public String jsonType() {
        return PERSISTED_TASK__TYPE;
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
        // Unknown names return null, the same as a property whose value is null, so a null result
        // does not prove the name exists.
        switch(field) {
            case "id": return getId();
            case "subject": return getSubject();
            case "description": return getDescription();
            case "activeForm": return getActiveForm();
            case "status": return getStatus();
            case "owner": return getOwner();
            case "blocks": return getBlocks();
            case "blockedBy": return getBlockedBy();
            default: return null;
        }
    }

    @Override
    public void set(String field, Object value) {
        // Unknown names fall through with no effect. String properties are cast directly, so a
        // non-String value throws ClassCastException; list properties go through
        // Conversions.asList before their contents are replaced.
        switch(field) {
            case "id": internalSetId((String) value); break;
            case "subject": internalSetSubject((String) value); break;
            case "description": internalSetDescription((String) value); break;
            case "activeForm": internalSetActiveForm((String) value); break;
            case "status": internalSetStatus((String) value); break;
            case "owner": internalSetOwner((String) value); break;
            case "blocks": internalSetBlocks(Conversions.asList(String.class, value)); break;
            case "blockedBy": internalSetBlockedBy(Conversions.asList(String.class, value)); break;
        }
    }

    /**
     * Reads a new instance from the given reader.
     */
    public static PersistedTask readPersistedTask(JsonReader in) throws IOException {
        // Starts from the constructor defaults, so any property that readField never receives
        // stays an empty string or an empty list.
        PersistedTask result = new PersistedTask();
        result.readContent(in);
        return result;
    }

    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        writeContent(out);
    }

    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // Inherited fields are written first, then this type's properties in PROPERTIES order;
        // every property is written on each call, empty values included.
        super.writeFields(out);
        out.name(ID__PROP);
        out.value(getId());
        out.name(SUBJECT__PROP);
        out.value(getSubject());
        out.name(DESCRIPTION__PROP);
        out.value(getDescription());
        out.name(ACTIVE_FORM__PROP);
        out.value(getActiveForm());
        out.name(STATUS__PROP);
        out.value(getStatus());
        out.name(OWNER__PROP);
        out.value(getOwner());
        out.name(BLOCKS__PROP);
        // Each list becomes a JSON array of strings in list order; an empty list gives [].
        out.beginArray();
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

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        switch (field) {
            case ID__PROP: {
                setId(JsonUtil.nextStringOptional(in));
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
            case STATUS__PROP: {
                setStatus(JsonUtil.nextStringOptional(in));
                break;
            }
            case OWNER__PROP: {
                setOwner(JsonUtil.nextStringOptional(in));
                break;
            }
            case BLOCKS__PROP: {
                // Collects the whole array into a new list, then setBlocks replaces the current
                // contents, so reading replaces earlier entries instead of appending to them.
                List<String> newValue = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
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
                // Property names this class does not know are passed on to the superclass.
                super.readField(in, field);
                break;
        }
    }

}
