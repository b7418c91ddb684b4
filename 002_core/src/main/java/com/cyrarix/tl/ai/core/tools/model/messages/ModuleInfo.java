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
 * Provides basic module information
 * 
 */
public class ModuleInfo extends AbstractDataObject implements ReflectiveDataObject {

    /**
     * Type tag returned by jsonType(); it identifies this message in its serialized form.
     */
    public static final String MODULE_INFO__TYPE = "ModuleInfo";

    /** Creates a {@link ModuleInfo} instance. */
    public static ModuleInfo create() {
        return new ModuleInfo();
    }

    public static final String NAME__PROP = "name";

    public static final String TYPE_COUNT__PROP = "typeCount";

    public static final String LABEL__PROP = "label";

    public static final String DESCRIPTION__PROP = "description";

    public static final String FRAMEWORK_MODULE__PROP = "frameworkModule";

    private String _name = "";

    /**
     * A long, so readField uses nextLong and set expects a Long rather than an Integer.
     */
    private long _typeCount = 0L;

    private String _label = "";

    /**
     * Label and description default to "" rather than null, matching the "" if none convention of
     * their getters.
     */
    private String _description = "";

    private boolean _frameworkModule = false;

    protected ModuleInfo() {
        super();
    }

    @Override
    public Object get(String field) {
        switch (field) {
            case NAME__PROP: return getName();
            // The primitive is boxed so that reflective access gets a Long, the same type set
            // casts back to.
            case TYPE_COUNT__PROP: return Long.valueOf(getTypeCount());
            case LABEL__PROP: return getLabel();
            case DESCRIPTION__PROP: return getDescription();
            case FRAMEWORK_MODULE__PROP: return Boolean.valueOf(isFrameworkModule());
        }
        // Field names not defined in this class give null.
        return null;
    }

    @Override
    public void set(String field, Object value) {
        switch (field) {
            case NAME__PROP: internalSetName((String) value); break;
            // Passing an Integer here throws ClassCastException, because only a Long is accepted.
            case TYPE_COUNT__PROP: internalSetTypeCount(((Long) value).longValue()); break;
            case LABEL__PROP: internalSetLabel((String) value); break;
            case DESCRIPTION__PROP: internalSetDescription((String) value); break;
            case FRAMEWORK_MODULE__PROP: internalSetFrameworkModule(((Boolean) value).booleanValue()); break;
        }
    }

    /** Module logical name */
    public final String getName() {
        return _name;
    }

    /** {@link #getName()} setter.*/
    public ModuleInfo setName(String value) {
        internalSetName(value);
        return this;
    }

    /** Internal setter for {@link #getName()} without chain call utility. */
    protected final void internalSetName(String value) {
        _name = value;
    }

    /** How many model types belong to this module (non-recursive) */
    public final long getTypeCount() {
        return _typeCount;
    }

    /** {@link #getTypeCount()} setter.*/
    public ModuleInfo setTypeCount(long value) {
        internalSetTypeCount(value);
        return this;
    }

    /** Internal setter for {@link #getTypeCount()} without chain call utility. */
    protected final void internalSetTypeCount(long value) {
        _typeCount = value;
    }

    /** Human-readable label from annotations ("" if none) */
    public final String getLabel() {
        return _label;
    }

    /** {@link #getLabel()} setter.*/
    public ModuleInfo setLabel(String value) {
        internalSetLabel(value);
        return this;
    }

    /** Internal setter for {@link #getLabel()} without chain call utility. */
    protected final void internalSetLabel(String value) {
        _label = value;
    }

    /** Description from annotations ("" if none) */
    public final String getDescription() {
        return _description;
    }

    /** {@link #getDescription()} setter.*/
    public ModuleInfo setDescription(String value) {
        internalSetDescription(value);
        return this;
    }

    /** Internal setter for {@link #getDescription()} without chain call utility. */
    protected final void internalSetDescription(String value) {
        _description = value;
    }

    /** True if this is a framework module (e.g. com.cyrarix.*) */
    public final boolean isFrameworkModule() {
        return _frameworkModule;
    }

    /** {@link #isFrameworkModule()} setter.*/
    public ModuleInfo setFrameworkModule(boolean value) {
        internalSetFrameworkModule(value);
        return this;
    }

    /** Internal setter for {@link #isFrameworkModule()} without chain call utility. */
    protected final void internalSetFrameworkModule(boolean value) {
        _frameworkModule = value;
    }

    @Override
    public String jsonType() {
        return MODULE_INFO__TYPE;
    }

    static final List<String> PROPERTIES = createProperties();

    static final Set<String> TRANSIENT_PROPERTIES = createTransientProperties();

    private static List<String> createProperties() {
        // Keeps the same order as writeFields, so both list the properties alike.
        return Collections.unmodifiableList(Arrays.asList(NAME__PROP, TYPE_COUNT__PROP, LABEL__PROP, DESCRIPTION__PROP, FRAMEWORK_MODULE__PROP));
    }

    static Set<String> createTransientProperties() {
        HashSet<String> tmp = new HashSet<>();
        // This type declares no transient properties.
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
    public static ModuleInfo readModuleInfo(JsonReader in) throws IOException {
        ModuleInfo result = new ModuleInfo();
        result.readContent(in);
        return result;
    }

    @Override
    public final void writeTo(JsonWriter out) throws IOException {
        writeContent(out);
    }

    @Override
    protected void writeFields(JsonWriter out) throws IOException {
        // The inherited fields come before this type's own ones.
        super.writeFields(out);
        out.name(NAME__PROP);
        out.value(getName());
        out.name(TYPE_COUNT__PROP);
        out.value(getTypeCount());
        out.name(LABEL__PROP);
        out.value(getLabel());
        out.name(DESCRIPTION__PROP);
        out.value(getDescription());
        out.name(FRAMEWORK_MODULE__PROP);
        out.value(isFrameworkModule());
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
            switch (field) {
                case NAME__PROP: setName(JsonUtil.nextStringOptional(in)); break;
                // A JSON number that does not fit in a long makes the reader fail.
                case TYPE_COUNT__PROP: setTypeCount(in.nextLong()); break;
                case LABEL__PROP: setLabel(JsonUtil.nextStringOptional(in)); break;
                case DESCRIPTION__PROP: setDescription(JsonUtil.nextStringOptional(in)); break;
                case FRAMEWORK_MODULE__PROP: setFrameworkModule(in.nextBoolean()); break;
            default:
                super.readField(in, field);
            }
    }

}
