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
 * Provides status updates when saving references.
 */
public class ReferenceResponse extends AbstractDataObject implements ReflectiveDataObject {

    /** 
     * Identifier for the message type "ReferenceResponse". 
     */
    public static final String REFERENCE_RESPONSE__TYPE = "ReferenceResponse";

    /** 
     * Identifier for the property "success". 
     */
    public static final String SUCCESS__PROP = "success";

    /** 
     * Identifier for the property "name". 
     */
    public static final String NAME__PROP = "name";

    /** 
     * Identifier for the property "tid". 
     */
    public static final String TID__PROP = "tid";

    /** 
     * Identifier for the property "created". 
     */
    public static final String CREATED__PROP = "created";

    /** Creates a {@link ReferenceResponse} instance. */
    public static ReferenceResponse create() {
        return new ReferenceResponse();
    }

    /**
     * Defaults to false, so a response that is never given a value reports failure, and JSON input
     * without "success" keeps it false.
     */
    private boolean _success = false;

    /**
     * Starts as the empty string rather than null, so the getter and the writer have a value even
     * when no name was set.
     */
    private String _name = "";

    private String _tid = "";

    /**
     * False until set, so an untouched response reads as "not newly created".
     */
    private boolean _created = false;

    /** @see #REFERENCE_RESPONSE__TYPE */
    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
        SUCCESS__PROP,
        NAME__PROP,
        TID__PROP,
        CREATED__PROP));

    /** @see #PROPERTIES */
    static final Set<String> TRANSIENT_PROPERTIES = 
        Collections.unmodifiableSet(new HashSet<>(Arrays.<String>asList(
            )));

    /** Constructor for {@link ReferenceResponse}. */
    protected ReferenceResponse() {
        super();
    }

    /** The result of the create/update operation */
    public final boolean isSuccess() {
        return _success;
    }

    /** The result of the create/update operation */
    public ReferenceResponse setSuccess(boolean value) {
        internalSetSuccess(value);
        return this;
    }

    /**
     *  Internal setter for {@link #isSuccess()}.
     *
     * <p>
     * This method is meant for internal usage only and should normally not be used in client code.
     * </p>
     */
    protected final void internalSetSuccess(boolean value) {
        _success = value;
    }

    /** The name of the reference being saved */
    public final String getName() {
        return _name;
    }

    /** The name of the reference being saved */
    public ReferenceResponse setName(String value) {
        internalSetName(value);
        return this;
    }

    /**
     *  Internal setter for {@link #getName()}.
     *
     * <p>
     * This method is meant for internal usage only and should normally not be used in client code.
     * </p>
     */
    protected final void internalSetName(String value) {
        _name = value;
    }

    /** The ID of the reference being saved */
    public final String getTid() {
        return _tid;
    }

    /** The ID of the reference being saved */
    public ReferenceResponse setTid(String value) {
        internalSetTid(value);
        return this;
    }

    /**
     *  Internal setter for {@link #getTid()}.
     *
     * <p>
     * This method is meant for internal usage only and should normally not be used in client code.
     * </p>
     */
    protected final void internalSetTid(String value) {
        _tid = value;
    }

    /**
     * Whether the object was created new or already exists.
     */
    public final boolean isCreated() {
        return _created;
    }

    /**
     * Whether the object was created new or already exists.
     */
    public ReferenceResponse setCreated(boolean value) {
        internalSetCreated(value);
        return this;
    }

    /**
     *  Internal setter for {@link #isCreated()}.
     *
     * <p>
     * This method is meant for internal usage only and should normally not be used in client code.
     * </p>
     */
    protected final void internalSetCreated(boolean value) {
        _created = value;
    }

    @Override
    public String jsonType() {
        return REFERENCE_RESPONSE__TYPE;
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
            // The boolean is returned boxed as a Boolean; set() casts it back the same way.
            case SUCCESS__PROP: return isSuccess();
            case NAME__PROP: return getName();
            case TID__PROP: return getTid();
            case CREATED__PROP: return isCreated();
        }
        // Unknown field names give null instead of an exception.
        return null;
    }

    @Override
    public void set(String field, Object value) {
        switch (field) {
            // Casting and then unboxing throws a NullPointerException when the value is null, and
            // a ClassCastException when it is not a Boolean.
            case SUCCESS__PROP: internalSetSuccess((Boolean) value); break;
            case NAME__PROP: internalSetName((String) value); break;
            case TID__PROP: internalSetTid((String) value); break;
            // Same cast rule as for "success": a null value cannot be assigned to the primitive
            // field.
            case CREATED__PROP: internalSetCreated((Boolean) value); break;
        }
    }

    /** Reads an instance of type {@link ReferenceResponse} from the given reader. */
    public static ReferenceResponse readReferenceResponse(JsonReader in) throws IOException {
        // The constructor is used directly so the reader fills in a fresh instance whose fields
        // still hold their defaults.
        ReferenceResponse result = new ReferenceResponse();
        result.readContent(in);
        return result;
    }

    /** Writes the JSON presentation of this instance to the given writer.  */
    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        writeContent(out);
    }

    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // The superclass writes its own fields first; the four properties then follow in the same
        // order as PROPERTIES.
        super.writeFields(out);
        out.name(SUCCESS__PROP);
        out.value(isSuccess());
        out.name(NAME__PROP);
        // The name may be null if a caller set it so, and is then written as it stands.
        out.value(getName());
        out.name(TID__PROP);
        out.value(getTid());
        out.name(CREATED__PROP);
        out.value(isCreated());
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        switch (field) {
        case SUCCESS__PROP: {
            // A JSON null here cannot be read as a boolean, so the read fails.
            setSuccess(in.nextBoolean());
            break;
        }
        case NAME__PROP: {
            // The optional read lets a JSON null be stored in the field, replacing the
            // empty-string default.
            setName(JsonUtil.nextStringOptional(in));
            break;
        }
        case TID__PROP: {
            setTid(JsonUtil.nextStringOptional(in));
            break;
        }
        case CREATED__PROP: {
            setCreated(in.nextBoolean());
            break;
        }
            // Names this class does not know are handed to the superclass, which decides how they
            // are handled.
            default: super.readField(in, field);
        }
    }

}
