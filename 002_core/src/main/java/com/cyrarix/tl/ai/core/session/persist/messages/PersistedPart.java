/*
 * Holds one stored part of a message as a mutable record that is written to and read from JSON
 * through the msgbuf data-object base class. Each part carries an id, a timestamp and a string
 * type, plus eleven optional payload slots, each holding one kind of part DTO and each null when
 * unused. Chained setters and the reflective set both go through the protected internal setters,
 * which assign without any check. When writing, writeFields always emits id, timestamp and type,
 * then only the payloads that are non-null. When reading, readField dispatches on the JSON key and
 * hands unknown keys to the superclass; nothing here ties the type string to which payload is
 * filled, or stops several payloads from being filled at once.
 */
package com.cyrarix.tl.ai.core.session.persist.messages;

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

public class PersistedPart extends AbstractDataObject implements ReflectiveDataObject {
    /**
     * Name returned by jsonType, identifying this object kind to the msgbuf JSON machinery.
     */
    public static final String PERSISTED_PART__TYPE = "PersistedPart";

    /**
     * The property-name constants double as JSON keys and as switch labels in get, set,
     * writeFields and readField, so renaming one changes the stored format: JSON written under the
     * old key would no longer match any case in readField and would fall through to the
     * superclass.
     */
    public static final String ID__PROP = "id";

    public static final String TIMESTAMP__PROP = "timestamp";

    public static final String TYPE__PROP = "type";

    public static final String TEXT_DATA__PROP = "textData";

    public static final String THINKING_DATA__PROP = "thinkingData";

    public static final String TOOL_CALL_DATA__PROP = "toolCallData";

    public static final String APPROVAL_DATA__PROP = "approvalData";

    public static final String INTERACTION_DATA__PROP = "interactionData";

    public static final String COMPACTION_DATA__PROP = "compactionData";

    public static final String ERROR_DATA__PROP = "errorData";

    public static final String TRANSACTION_DATA__PROP = "transactionData";

    public static final String DELEGATION_DATA__PROP = "delegationData";

    public static final String SYSTEM_DATA__PROP = "systemData";

    public static final String SUBAGENT_DATA__PROP = "subagentData";

    /**
     * Creates a {@link PersistedPart} instance.
     */
    public static PersistedPart create() {
        // Returns a new instance with every field at its declared default, equivalent to the
        // protected constructor.
        return new PersistedPart();
    }

    /**
     * Starts as an empty string rather than null, so a freshly created part still writes an "id"
     * entry with an empty value.
     */
    private String _id = "";

    /**
     * Zero until set; writeFields always emits it, so an unset timestamp is stored as 0.
     */
    private long _timestamp = 0L;

    /**
     * Free-form discriminator; no code here checks that it names the payload that is actually set.
     */
    private String _type = "";

    /**
     * Payload slots use null to mean absent; each has-method tests exactly this, and writeFields
     * skips any slot that is null.
     */
    private TextPartDto _textData = null;

    private ThinkingPartDto _thinkingData = null;

    private ToolCallPartDto _toolCallData = null;

    private ApprovalPartDto _approvalData = null;

    private InteractionPartDto _interactionData = null;

    private CompactionPartDto _compactionData = null;

    private ErrorPartDto _errorData = null;

    private TransactionPartDto _transactionData = null;

    private DelegationPartDto _delegationData = null;

    private SystemPartDto _systemData = null;

    private SubagentPartDto _subagentData = null;

    /**
     * Creates a {@link PersistedPart} instance.
     *
     * @see #create()
     */
    protected PersistedPart() {
        super();
    }

    /**
     * The part's identifier.
     */
    public final String getId() {
        return _id;
    }

    /**
     * @see #getId()
     */
    public PersistedPart setId(String value) {
        // Returns this so calls can be chained, for example
        // create().setId(x).setTimestamp(t).setType(k).
        internalSetId(value);
        return this;
    }

    /**
     * Internal setter for {@link #getId()} without chain call utility.
     */
    protected final void internalSetId(String value) {
        // Plain assignment with no validation, so a null passed here replaces the empty-string
        // default and getId then returns null.
        _id = value;
    }

    /**
     * Timestamp of the part.
     */
    public final long getTimestamp() {
        // Unit and epoch are not fixed by this class; it only stores and round-trips the long
        // value.
        return _timestamp;
    }

    /**
     * @see #getTimestamp()
     */
    public PersistedPart setTimestamp(long value) {
        internalSetTimestamp(value);
        return this;
    }

    /**
     * Internal setter for {@link #getTimestamp()} without chain call utility.
     */
    protected final void internalSetTimestamp(long value) {
        _timestamp = value;
    }

    /**
     * Discriminator for the part type.
     */
    public final String getType() {
        return _type;
    }

    /**
     * @see #getType()
     */
    public PersistedPart setType(String value) {
        // Does not clear or check the payload slots, so changing the type leaves any previously
        // set payload in place.
        internalSetType(value);
        return this;
    }

    /**
     * Internal setter for {@link #getType()} without chain call utility.
     */
    protected final void internalSetType(String value) {
        _type = value;
    }

    public final TextPartDto getTextData() {
        // Returns null when no text payload is stored; check hasTextData first before
        // dereferencing.
        return _textData;
    }

    /**
     * @see #getTextData()
     */
    public PersistedPart setTextData(TextPartDto value) {
        // Passing null clears the slot, and the text payload is then omitted from the JSON written
        // by writeFields.
        internalSetTextData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getTextData()} without chain call utility.
     */
    protected final void internalSetTextData(TextPartDto value) {
        _textData = value;
    }

    /**
     * Checks, whether {@link #getTextData()} has a value.
     */
    public final boolean hasTextData() {
        // True only for a non-null reference; the content of the DTO is not inspected.
        return _textData != null;
    }

    public final ThinkingPartDto getThinkingData() {
        // Null when absent, like every other payload getter.
        return _thinkingData;
    }

    /**
     * @see #getThinkingData()
     */
    public PersistedPart setThinkingData(ThinkingPartDto value) {
        internalSetThinkingData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getThinkingData()} without chain call utility.
     */
    protected final void internalSetThinkingData(ThinkingPartDto value) {
        _thinkingData = value;
    }

    /**
     * Checks, whether {@link #getThinkingData()} has a value.
     */
    public final boolean hasThinkingData() {
        return _thinkingData != null;
    }

    public final ToolCallPartDto getToolCallData() {
        // Null when absent; a part may hold this together with other payloads, since setters do
        // not clear the other slots.
        return _toolCallData;
    }

    /**
     * @see #getToolCallData()
     */
    public PersistedPart setToolCallData(ToolCallPartDto value) {
        internalSetToolCallData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getToolCallData()} without chain call utility.
     */
    protected final void internalSetToolCallData(ToolCallPartDto value) {
        _toolCallData = value;
    }

    /**
     * Checks, whether {@link #getToolCallData()} has a value.
     */
    public final boolean hasToolCallData() {
        return _toolCallData != null;
    }

    public final ApprovalPartDto getApprovalData() {
        // Null when absent; check hasApprovalData before use.
        return _approvalData;
    }

    /**
     * @see #getApprovalData()
     */
    public PersistedPart setApprovalData(ApprovalPartDto value) {
        internalSetApprovalData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getApprovalData()} without chain call utility.
     */
    protected final void internalSetApprovalData(ApprovalPartDto value) {
        _approvalData = value;
    }

    /**
     * Checks, whether {@link #getApprovalData()} has a value.
     */
    public final boolean hasApprovalData() {
        return _approvalData != null;
    }

    public final InteractionPartDto getInteractionData() {
        // Null when absent; check hasInteractionData before use.
        return _interactionData;
    }

    /**
     * @see #getInteractionData()
     */
    public PersistedPart setInteractionData(InteractionPartDto value) {
        internalSetInteractionData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getInteractionData()} without chain call utility.
     */
    protected final void internalSetInteractionData(InteractionPartDto value) {
        _interactionData = value;
    }

    /**
     * Checks, whether {@link #getInteractionData()} has a value.
     */
    public final boolean hasInteractionData() {
        return _interactionData != null;
    }

    public final CompactionPartDto getCompactionData() {
        // Null when absent; check hasCompactionData before use.
        return _compactionData;
    }

    /**
     * @see #getCompactionData()
     */
    public PersistedPart setCompactionData(CompactionPartDto value) {
        internalSetCompactionData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getCompactionData()} without chain call utility.
     */
    protected final void internalSetCompactionData(CompactionPartDto value) {
        _compactionData = value;
    }

    /**
     * Checks, whether {@link #getCompactionData()} has a value.
     */
    public final boolean hasCompactionData() {
        return _compactionData != null;
    }

    public final ErrorPartDto getErrorData() {
        // Null when absent; check hasErrorData before use.
        return _errorData;
    }

    /**
     * @see #getErrorData()
     */
    public PersistedPart setErrorData(ErrorPartDto value) {
        internalSetErrorData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getErrorData()} without chain call utility.
     */
    protected final void internalSetErrorData(ErrorPartDto value) {
        _errorData = value;
    }

    /**
     * Checks, whether {@link #getErrorData()} has a value.
     */
    public final boolean hasErrorData() {
        return _errorData != null;
    }

    public final TransactionPartDto getTransactionData() {
        // Null when absent; check hasTransactionData before use.
        return _transactionData;
    }

    /**
     * @see #getTransactionData()
     */
    public PersistedPart setTransactionData(TransactionPartDto value) {
        internalSetTransactionData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getTransactionData()} without chain call utility.
     */
    protected final void internalSetTransactionData(TransactionPartDto value) {
        _transactionData = value;
    }

    /**
     * Checks, whether {@link #getTransactionData()} has a value.
     */
    public final boolean hasTransactionData() {
        return _transactionData != null;
    }

    public final DelegationPartDto getDelegationData() {
        // Null when absent; check hasDelegationData before use.
        return _delegationData;
    }

    /**
     * @see #getDelegationData()
     */
    public PersistedPart setDelegationData(DelegationPartDto value) {
        internalSetDelegationData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getDelegationData()} without chain call utility.
     */
    protected final void internalSetDelegationData(DelegationPartDto value) {
        _delegationData = value;
    }

    /**
     * Checks, whether {@link #getDelegationData()} has a value.
     */
    public final boolean hasDelegationData() {
        return _delegationData != null;
    }

    public final SystemPartDto getSystemData() {
        // Null when absent; check hasSystemData before use.
        return _systemData;
    }

    /**
     * @see #getSystemData()
     */
    public PersistedPart setSystemData(SystemPartDto value) {
        internalSetSystemData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getSystemData()} without chain call utility.
     */
    protected final void internalSetSystemData(SystemPartDto value) {
        _systemData = value;
    }

    /**
     * Checks, whether {@link #getSystemData()} has a value.
     */
    public final boolean hasSystemData() {
        return _systemData != null;
    }

    public final SubagentPartDto getSubagentData() {
        // Null when absent; this is the last payload slot, and writeFields emits it last.
        return _subagentData;
    }

    /**
     * @see #getSubagentData()
     */
    public PersistedPart setSubagentData(SubagentPartDto value) {
        internalSetSubagentData(value);
        return this;
    }

    /**
     * Internal setter for {@link #getSubagentData()} without chain call utility.
     */
    protected final void internalSetSubagentData(SubagentPartDto value) {
        _subagentData = value;
    }

    /**
     * Checks, whether {@link #getSubagentData()} has a value.
     */
    public final boolean hasSubagentData() {
        return _subagentData != null;
    }

    @Override
    public String jsonType() {
        // Constant for every instance of this class, regardless of the type field.
        return PERSISTED_PART__TYPE;
    }

    @Override
    public List<String> properties() {
        // Shared, unmodifiable list in declaration order; callers cannot add to or reorder it.
        return PROPERTIES;
    }

    @Override
    public Set<String> transientProperties() {
        // Empty set, so no property of this class is treated as transient.
        return TRANSIENT_PROPERTIES;
    }

    @Override
    public Object get(String field) {
        // Reflective read by property name; the timestamp is autoboxed to a Long. Any name not
        // listed returns null, which looks the same as an absent payload.
        switch (field) {
            case ID__PROP: return getId();
            case TIMESTAMP__PROP: return getTimestamp();
            case TYPE__PROP: return getType();
            case TEXT_DATA__PROP: return getTextData();
            case THINKING_DATA__PROP: return getThinkingData();
            case TOOL_CALL_DATA__PROP: return getToolCallData();
            case APPROVAL_DATA__PROP: return getApprovalData();
            case INTERACTION_DATA__PROP: return getInteractionData();
            case COMPACTION_DATA__PROP: return getCompactionData();
            case ERROR_DATA__PROP: return getErrorData();
            case TRANSACTION_DATA__PROP: return getTransactionData();
            case DELEGATION_DATA__PROP: return getDelegationData();
            case SYSTEM_DATA__PROP: return getSystemData();
            case SUBAGENT_DATA__PROP: return getSubagentData();
        }
        return null;
    }

    @Override
    public void set(String field, Object value) {
        // Reflective write by property name through the internal setters. Each value is cast to
        // the slot type, so a value of the wrong class throws ClassCastException, and names not
        // listed are silently ignored.
        switch (field) {
            case ID__PROP: internalSetId((String)value); break;
            // The value must be a Long: set("timestamp", 5) with an Integer throws
            // ClassCastException, and a null value throws NullPointerException when it is unboxed
            // to long.
            case TIMESTAMP__PROP: internalSetTimestamp((Long)value); break;
            case TYPE__PROP: internalSetType((String)value); break;
            case TEXT_DATA__PROP: internalSetTextData((TextPartDto)value); break;
            case THINKING_DATA__PROP: internalSetThinkingData((ThinkingPartDto)value); break;
            case TOOL_CALL_DATA__PROP: internalSetToolCallData((ToolCallPartDto)value); break;
            case APPROVAL_DATA__PROP: internalSetApprovalData((ApprovalPartDto)value); break;
            case INTERACTION_DATA__PROP: internalSetInteractionData((InteractionPartDto)value); break;
            case COMPACTION_DATA__PROP: internalSetCompactionData((CompactionPartDto)value); break;
            case ERROR_DATA__PROP: internalSetErrorData((ErrorPartDto)value); break;
            case TRANSACTION_DATA__PROP: internalSetTransactionData((TransactionPartDto)value); break;
            case DELEGATION_DATA__PROP: internalSetDelegationData((DelegationPartDto)value); break;
            case SYSTEM_DATA__PROP: internalSetSystemData((SystemPartDto)value); break;
            case SUBAGENT_DATA__PROP: internalSetSubagentData((SubagentPartDto)value); break;
        }
    }

    /**
     * Reads a new instance from the given reader.
     */
    public static PersistedPart readPersistedPart(JsonReader in) throws IOException {
        // Builds the instance through the protected constructor, then lets the inherited
        // readContent consume the JSON; fields missing from the input keep their defaults.
        PersistedPart result = new PersistedPart();
        result.readContent(in);
        return result;
    }

    /**
     * Serializes this object to the given writer.
     */
    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        // Final, so subclasses change output only by overriding writeFields, which the inherited
        // writeContent path uses.
        writeContent(out);
    }

    /** 
     * Serializes properties of this instance to the given {@link JsonWriter}.
     */
    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // Superclass fields are written first, then the three scalar fields, which are emitted
        // unconditionally even when they hold their defaults.
        super.writeFields(out);
        out.name(ID__PROP);
        out.value(getId());
        out.name(TIMESTAMP__PROP);
        out.value(getTimestamp());
        out.name(TYPE__PROP);
        out.value(getType());
        // Payloads are emitted only when non-null and in fixed order. For a part with only text
        // set, the output keys are id, timestamp, type and textData, in that order.
        if (hasTextData()) {
            out.name(TEXT_DATA__PROP);
            // The nested DTO writes its own JSON value directly after the property name, so it
            // must produce exactly one value.
            getTextData().writeTo(out);
        }
        if (hasThinkingData()) {
            out.name(THINKING_DATA__PROP);
            getThinkingData().writeTo(out);
        }
        if (hasToolCallData()) {
            out.name(TOOL_CALL_DATA__PROP);
            getToolCallData().writeTo(out);
        }
        if (hasApprovalData()) {
            out.name(APPROVAL_DATA__PROP);
            getApprovalData().writeTo(out);
        }
        if (hasInteractionData()) {
            out.name(INTERACTION_DATA__PROP);
            getInteractionData().writeTo(out);
        }
        if (hasCompactionData()) {
            out.name(COMPACTION_DATA__PROP);
            getCompactionData().writeTo(out);
        }
        if (hasErrorData()) {
            out.name(ERROR_DATA__PROP);
            getErrorData().writeTo(out);
        }
        if (hasTransactionData()) {
            out.name(TRANSACTION_DATA__PROP);
            getTransactionData().writeTo(out);
        }
        if (hasDelegationData()) {
            out.name(DELEGATION_DATA__PROP);
            getDelegationData().writeTo(out);
        }
        if (hasSystemData()) {
            out.name(SYSTEM_DATA__PROP);
            getSystemData().writeTo(out);
        }
        if (hasSubagentData()) {
            out.name(SUBAGENT_DATA__PROP);
            getSubagentData().writeTo(out);
        }
    }

    /**
     * Fills this instance using properties from the given {@link JsonReader} assuming the reader is currently at the field with the given name.
     */
    @Override
    protected void readField(JsonReader in, String field) throws IOException {
        // Called once per JSON key. Because each case just assigns, a key that appears twice
        // leaves the later value in place, and JSON holding several payload keys fills several
        // slots.
        switch (field) {
            case ID__PROP: {
                // Read through the public setter, so an overriding setter in a subclass sees
                // values loaded from JSON.
                setId(JsonUtil.nextStringOptional(in));
                break;
            }
            case TIMESTAMP__PROP: {
                // Requires a numeric token; a quoted or non-numeric timestamp makes the reader
                // fail with an exception rather than falling back to 0.
                setTimestamp(in.nextLong());
                break;
            }
            case TYPE__PROP: {
                setType(JsonUtil.nextStringOptional(in));
                break;
            }
            case TEXT_DATA__PROP: {
                // Each payload is parsed by the DTO's own static reader, which builds a new
                // instance and replaces whatever the slot held before.
                setTextData(TextPartDto.readTextPartDto(in));
                break;
            }
            case THINKING_DATA__PROP: {
                setThinkingData(ThinkingPartDto.readThinkingPartDto(in));
                break;
            }
            case TOOL_CALL_DATA__PROP: {
                setToolCallData(ToolCallPartDto.readToolCallPartDto(in));
                break;
            }
            case APPROVAL_DATA__PROP: {
                setApprovalData(ApprovalPartDto.readApprovalPartDto(in));
                break;
            }
            case INTERACTION_DATA__PROP: {
                setInteractionData(InteractionPartDto.readInteractionPartDto(in));
                break;
            }
            case COMPACTION_DATA__PROP: {
                setCompactionData(CompactionPartDto.readCompactionPartDto(in));
                break;
            }
            case ERROR_DATA__PROP: {
                setErrorData(ErrorPartDto.readErrorPartDto(in));
                break;
            }
            case TRANSACTION_DATA__PROP: {
                setTransactionData(TransactionPartDto.readTransactionPartDto(in));
                break;
            }
            case DELEGATION_DATA__PROP: {
                setDelegationData(DelegationPartDto.readDelegationPartDto(in));
                break;
            }
            case SYSTEM_DATA__PROP: {
                setSystemData(SystemPartDto.readSystemPartDto(in));
                break;
            }
            case SUBAGENT_DATA__PROP: {
                setSubagentData(SubagentPartDto.readSubagentPartDto(in));
                break;
            }
            // Keys not handled here go to the superclass, so keys this class does not define are
            // handled by the base class rather than stored in a slot.
            default: super.readField(in, field);
        }
    }

    /**
     * List of properties defined in {@link PersistedPart}.
     */
    static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
        ID__PROP,
        TIMESTAMP__PROP,
        TYPE__PROP,
        TEXT_DATA__PROP,
        THINKING_DATA__PROP,
        TOOL_CALL_DATA__PROP,
        APPROVAL_DATA__PROP,
        INTERACTION_DATA__PROP,
        COMPACTION_DATA__PROP,
        ERROR_DATA__PROP,
        TRANSACTION_DATA__PROP,
        DELEGATION_DATA__PROP,
        SYSTEM_DATA__PROP,
        SUBAGENT_DATA__PROP
    ));

    /**
     * List of properties defined transient in {@link PersistedPart}.
     */
    static final Set<String> TRANSIENT_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    )));

}
