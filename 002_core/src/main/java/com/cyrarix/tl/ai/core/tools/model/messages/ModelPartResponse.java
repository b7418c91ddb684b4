package com.cyrarix.tl.ai.core.tools.model.messages;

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

/**
 * Reports whether a model part has been successfully created.
 * 
 */
public class ModelPartResponse extends AbstractDataObject implements ReflectiveDataObject {

    /**
     * Type tag written by jsonType(), so readers can tell this message apart from the others in
     * the package; renaming it changes the serialized form.
     */
    public static final String MODEL_PART_RESPONSE__TYPE = "ModelPartResponse";

    /** Creates a {@link ModelPartResponse} instance. */
    public static ModelPartResponse create() {
        return new ModelPartResponse();
    }

    /**
     * The property name constants serve as JSON keys and as the switch labels in get, set and
     * readField, so each string must stay unique within this class.
     */
    public static final String SUCCESS__PROP = "success";

    public static final String NAME__PROP = "name";

    public static final String TID__PROP = "tid";

    public static final String CREATED__PROP = "created";

    /**
     * Defaults stand for a new or partly read instance: false flags and empty strings, never null,
     * until a setter runs.
     */
    private boolean _success = false;

    private String _name = "";

    private String _tid = "";

    private boolean _created = false;

    /**
     * Protected so that instances come from create() or readModelPartResponse while subclasses can
     * still extend the type.
     */
    protected ModelPartResponse() {
        super();
    }

    @Override
    public Object get(String field) {
        switch (field) {
            case SUCCESS__PROP: return Boolean.valueOf(isSuccess());
            case NAME__PROP: return getName();
            case TID__PROP: return getTid();
            case CREATED__PROP: return Boolean.valueOf(isCreated());
        }
        // An unknown field name yields null rather than an exception.
        return null;
    }

    /**
     * Values are cast without checks, so a wrong type throws ClassCastException and a null Boolean
     * throws NullPointerException; an unknown name is ignored.
     */
    @Override
    public void set(String field, Object value) {
        switch (field) {
            case SUCCESS__PROP: internalSetSuccess(((Boolean) value).booleanValue()); break;
            case NAME__PROP: internalSetName((String) value); break;
            case TID__PROP: internalSetTid((String) value); break;
            case CREATED__PROP: internalSetCreated(((Boolean) value).booleanValue()); break;
        }
    }

    /** TOOL CALL: check if model part was created */
    public final boolean isSuccess() {
        return _success;
    }

    /** {@link #isSuccess()} setter.*/
    public ModelPartResponse setSuccess(boolean value) {
        internalSetSuccess(value);
        return this;
    }

    /** Internal setter for {@link #isSuccess()} without chain call utility. */
    protected final void internalSetSuccess(boolean value) {
        _success = value;
    }

    /** RES: name of the created model part */
    public final String getName() {
        return _name;
    }

    /** {@link #getName()} setter.*/
    public ModelPartResponse setName(String value) {
        internalSetName(value);
        return this;
    }

    /** Internal setter for {@link #getName()} without chain call utility. */
    protected final void internalSetName(String value) {
        _name = value;
    }

    /** RES: tid of the created model part */
    public final String getTid() {
        return _tid;
    }

    /** {@link #getTid()} setter.*/
    public ModelPartResponse setTid(String value) {
        internalSetTid(value);
        return this;
    }

    /** Internal setter for {@link #getTid()} without chain call utility. */
    protected final void internalSetTid(String value) {
        _tid = value;
    }

    /** RES:  is part created or exists */
    public final boolean isCreated() {
        return _created;
    }

    /** {@link #isCreated()} setter.*/
    public ModelPartResponse setCreated(boolean value) {
        internalSetCreated(value);
        return this;
    }

    /** Internal setter for {@link #isCreated()} without chain call utility. */
    protected final void internalSetCreated(boolean value) {
        _created = value;
    }

    @Override
    public String jsonType() {
        return MODEL_PART_RESPONSE__TYPE;
    }

    /**
     * Both lists are built once per class and shared by every instance; they cannot be modified.
     */
    static final List<String> PROPERTIES = createProperties();

    static final Set<String> TRANSIENT_PROPERTIES = createTransientProperties();

    private static List<String> createProperties() {
        // The order here matches the order in which writeFields emits the properties.
        return Collections.unmodifiableList(Arrays.asList(SUCCESS__PROP, NAME__PROP, TID__PROP, CREATED__PROP));
    }

    static Set<String> createTransientProperties() {
        HashSet<String> tmp = new HashSet<>();
        // No property of this type is transient, so the set is empty.
        tmp.addAll(Arrays.asList());
        return Collections.unmodifiableSet(tmp);
    }

    /** The names of all properties in this type. */
    @Override
    public List<String> properties() {
        return PROPERTIES;
    }

    /** The names of all transient properties in this type. */
    @Override
    public Set<String> transientProperties() {
        return TRANSIENT_PROPERTIES;
    }

    /** Reads an instance of this type from the given reader. */
    public static ModelPartResponse readModelPartResponse(JsonReader in) throws IOException {
        ModelPartResponse result = new ModelPartResponse();
        result.readContent(in);
        return result;
    }

    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        writeContent(out);
    }

    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // The superclass fields are written first, before this type's own properties.
        super.writeFields(out);
        out.name(SUCCESS__PROP);
        out.value(isSuccess());
        out.name(NAME__PROP);
        out.value(getName());
        out.name(TID__PROP);
        out.value(getTid());
        out.name(CREATED__PROP);
        out.value(isCreated());
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
            // Keys that are not listed go to the superclass, which decides how to handle them.
            switch (field) {
                case SUCCESS__PROP: setSuccess(in.nextBoolean()); break;
                case NAME__PROP: setName(JsonUtil.nextStringOptional(in)); break;
                case TID__PROP: setTid(JsonUtil.nextStringOptional(in)); break;
                case CREATED__PROP: setCreated(in.nextBoolean()); break;
            default:
                super.readField(in, field);
            }
    }

}
