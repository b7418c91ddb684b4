package com.cyrarix.tl.ai.core.tools.script.messages;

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
 * Result carrying an error message.
 */
public class ErrorResult extends AbstractDataObject implements ReflectiveDataObject {

    /** 
     * Identifier for the message type "ErrorResult". 
     */
    public static final String ERROR_RESULT__TYPE = "ErrorResult";

    /** 
     * Identifier for the property "error". 
     */
    public static final String ERROR__PROP = "error";

    /** Creates a {@link ErrorResult} instance. */
    public static ErrorResult create() {
        return new ErrorResult();
    }

    /**
     * Starts as the empty string, so an ErrorResult created without a message still has a non-null
     * text to write.
     */
    private String _error = "";

    /** @see #ERROR_RESULT__TYPE */
    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
        ERROR__PROP));

    /** @see #PROPERTIES */
    static final Set<String> TRANSIENT_PROPERTIES = 
        Collections.unmodifiableSet(new HashSet<>(Arrays.<String>asList(
            )));

    /** Constructor for {@link ErrorResult}. */
    protected ErrorResult() {
        super();
    }

    /** The error message. */
    public final String getError() {
        return _error;
    }

    /** The error message. */
    public ErrorResult setError(String value) {
        internalSetError(value);
        return this;
    }

    /**
     *  Internal setter for {@link #getError()}.
     *
     * <p>
     * This method is meant for internal usage only and should normally not be used in client code.
     * </p>
     */
    protected final void internalSetError(String value) {
        _error = value;
    }

    @Override
    public String jsonType() {
        return ERROR_RESULT__TYPE;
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
            case ERROR__PROP: return getError();
        }
        // Any field name other than "error" yields null.
        return null;
    }

    @Override
    public void set(String field, Object value) {
        switch (field) {
            // Values for unknown field names are ignored without an error; a value that is not a
            // String fails the cast.
            case ERROR__PROP: internalSetError((String) value); break;
        }
    }

    /** Reads an instance of type {@link ErrorResult} from the given reader. */
    public static ErrorResult readErrorResult(JsonReader in) throws IOException {
        // Reading starts from a new instance, so "error" keeps its empty default unless the input
        // contains that property.
        ErrorResult result = new ErrorResult();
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
        // The superclass fields are written before "error".
        super.writeFields(out);
        out.name(ERROR__PROP);
        out.value(getError());
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        switch (field) {
        case ERROR__PROP: {
            // A JSON null is accepted and stored as null, replacing the empty default.
            setError(JsonUtil.nextStringOptional(in));
            break;
        }
            // Properties this class does not know are left to the superclass.
            default: super.readField(in, field);
        }
    }

}
