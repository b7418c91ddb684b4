package com.cyrarix.tl.ai.core.tools.model.messages;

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
 * Provides part usage information
 * 
 */
public class PartUsageResponse extends AbstractDataObject implements ReflectiveDataObject {

    /**
     * Type tag for this message in its serialized form.
     */
    public static final String PART_USAGE_RESPONSE__TYPE = "PartUsageResponse";

    /** Creates a {@link PartUsageResponse} instance. */
    public static PartUsageResponse create() {
        return new PartUsageResponse();
    }

    public static final String OWNER_TYPE__PROP = "ownerType";

    public static final String PART_NAME__PROP = "partName";

    public static final String PART_KIND__PROP = "partKind";

    public static final String DEFINED_IN__PROP = "definedIn";

    public static final String INHERITED_BY__PROP = "inheritedBy";

    private String _ownerType = "";

    private String _partName = "";

    private String _partKind = "";

    private String _definedIn = "";

    /**
     * Final list that setters refill in place; the getter returns the live list, not a copy.
     */
    private final List<String> _inheritedBy = new ArrayList<>();

    protected PartUsageResponse() {
        super();
    }

    @Override
    public Object get(String field) {
        switch (field) {
            case OWNER_TYPE__PROP: return getOwnerType();
            case PART_NAME__PROP: return getPartName();
            case PART_KIND__PROP: return getPartKind();
            case DEFINED_IN__PROP: return getDefinedIn();
            // Returns the live list, so changes made through it show up in this response.
            case INHERITED_BY__PROP: return getInheritedBy();
        }
        return null;
    }

    @Override
    public void set(String field, Object value) {
        switch (field) {
            case OWNER_TYPE__PROP: internalSetOwnerType((String) value); break;
            case PART_NAME__PROP: internalSetPartName((String) value); break;
            case PART_KIND__PROP: internalSetPartKind((String) value); break;
            case DEFINED_IN__PROP: internalSetDefinedIn((String) value); break;
            // The reflective value is converted to a String list before it replaces the current
            // entries.
            case INHERITED_BY__PROP: internalSetInheritedBy(Conversions.asList(String.class, value)); break;
        }
    }

    /** Qualified name of the requested type */
    public final String getOwnerType() {
        return _ownerType;
    }

    /** {@link #getOwnerType()} setter.*/
    public PartUsageResponse setOwnerType(String value) {
        internalSetOwnerType(value);
        return this;
    }

    /** Internal setter for {@link #getOwnerType()} without chain call utility. */
    protected final void internalSetOwnerType(String value) {
        _ownerType = value;
    }

    /** Name of the requested part */
    public final String getPartName() {
        return _partName;
    }

    /** {@link #getPartName()} setter.*/
    public PartUsageResponse setPartName(String value) {
        internalSetPartName(value);
        return this;
    }

    /** Internal setter for {@link #getPartName()} without chain call utility. */
    protected final void internalSetPartName(String value) {
        _partName = value;
    }

    /** "attribute", "reference", "role", "association" */
    public final String getPartKind() {
        return _partKind;
    }

    /** {@link #getPartKind()} setter.*/
    public PartUsageResponse setPartKind(String value) {
        internalSetPartKind(value);
        return this;
    }

    /** Internal setter for {@link #getPartKind()} without chain call utility. */
    protected final void internalSetPartKind(String value) {
        _partKind = value;
    }

    /** Qualified name of the type that defines it, "" if inherited only */
    public final String getDefinedIn() {
        return _definedIn;
    }

    /** {@link #getDefinedIn()} setter.*/
    public PartUsageResponse setDefinedIn(String value) {
        internalSetDefinedIn(value);
        return this;
    }

    /** Internal setter for {@link #getDefinedIn()} without chain call utility. */
    protected final void internalSetDefinedIn(String value) {
        _definedIn = value;
    }

    /**
     * Qualified names of subtypes that inherit (or override) the part directly
     *
     * @see #addInheritedBy(String)
     * @see #removeInheritedBy(String)
     */
    public final List<String> getInheritedBy() {
        return _inheritedBy;
    }

    /** @see #getInheritedBy() */
    public PartUsageResponse setInheritedBy(List<? extends String> value) {
        internalSetInheritedBy(value);
        return this;
    }

    /** Implementation of {@link #setInheritedBy(List)} without chain call utility. */
    protected final void internalSetInheritedBy(List<? extends String> value) {
        // No null check here, unlike the modules list, so null reaches addAll after the old
        // entries are already cleared; it also clears the list itself if passed its own getter
        // result.
        _inheritedBy.clear();
        _inheritedBy.addAll(value);
    }

    /** Adds the given value to {@link #getInheritedBy()}. */
    public PartUsageResponse addInheritedBy(String value) {
        internalAddInheritedBy(value);
        return this;
    }

    /** Implementation of {@link #addInheritedBy(String)} without chain call utility. */
    protected final void internalAddInheritedBy(String value) {
        _inheritedBy.add(value);
    }

    /** Removes the given value from {@link #getInheritedBy()}. */
    public final void removeInheritedBy(String value) {
        // Only the first matching entry is removed.
        _inheritedBy.remove(value);
    }

    @Override
    public String jsonType() {
        return PART_USAGE_RESPONSE__TYPE;
    }

    static final List<String> PROPERTIES = createProperties();

    static final Set<String> TRANSIENT_PROPERTIES = createTransientProperties();

    private static List<String> createProperties() {
        // The order matches the sequence of keys in writeFields.
        return Collections.unmodifiableList(Arrays.asList(OWNER_TYPE__PROP, PART_NAME__PROP, PART_KIND__PROP, DEFINED_IN__PROP, INHERITED_BY__PROP));
    }

    static Set<String> createTransientProperties() {
        HashSet<String> tmp = new HashSet<>();
        // No property here is marked transient.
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
    public static PartUsageResponse readPartUsageResponse(JsonReader in) throws IOException {
        PartUsageResponse result = new PartUsageResponse();
        result.readContent(in);
        return result;
    }

    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        writeContent(out);
    }

    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // The inherited fields are written ahead of this type's own properties.
        super.writeFields(out);
        out.name(OWNER_TYPE__PROP);
        out.value(getOwnerType());
        out.name(PART_NAME__PROP);
        out.value(getPartName());
        out.name(PART_KIND__PROP);
        out.value(getPartKind());
        out.name(DEFINED_IN__PROP);
        out.value(getDefinedIn());
        out.name(INHERITED_BY__PROP);
        out.beginArray();
        // Each name is written as a plain JSON string value.
        for (String x : getInheritedBy()) {
            out.value(x);
        }
        out.endArray();
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
            switch (field) {
                case OWNER_TYPE__PROP: setOwnerType(JsonUtil.nextStringOptional(in)); break;
                case PART_NAME__PROP: setPartName(JsonUtil.nextStringOptional(in)); break;
                case PART_KIND__PROP: setPartKind(JsonUtil.nextStringOptional(in)); break;
                case DEFINED_IN__PROP: setDefinedIn(JsonUtil.nextStringOptional(in)); break;
                case INHERITED_BY__PROP: {
                    // The entries are collected first and then swapped in together through
                    // setInheritedBy.
                    List<String> newValue = new ArrayList<>();
                    in.beginArray();
                    while (in.hasNext()) {
                        // Each array element is read with nextStringOptional, as the scalar string
                        // fields are.
                        newValue.add(JsonUtil.nextStringOptional(in));
                    }
                    in.endArray();
                    setInheritedBy(newValue);
                    break;
                }
            default:
                super.readField(in, field);
            }
    }

}
