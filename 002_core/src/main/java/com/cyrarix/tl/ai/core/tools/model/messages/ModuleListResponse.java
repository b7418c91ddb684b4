/*
 * Carries a list of ModuleInfo entries and converts it to and from JSON. The instance owns one
 * final list: the setters refill it in place, while addModule and removeModule change single
 * entries. Reading JSON builds a fresh list with ModuleInfo.readModuleInfo and then hands it to
 * setModules. Writing emits the list as a JSON array, with each entry writing itself. The
 * reflective get and set methods route by property name into these same accessors.
 */
package com.cyrarix.tl.ai.core.tools.model.messages;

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

/**
 * List of TL modules with type counts
 * 
 */
public class ModuleListResponse extends AbstractDataObject implements ReflectiveDataObject {

    public static final String MODULE_LIST_RESPONSE__TYPE = "ModuleListResponse";

    /** Creates a {@link ModuleListResponse} instance. */
    public static ModuleListResponse create() {
        return new ModuleListResponse();
    }

    public static final String MODULES__PROP = "modules";

    /**
     * The field is final and is never reassigned, so a list obtained from getModules keeps seeing
     * later set, add and remove calls.
     */
    private final List<ModuleInfo> _modules = new ArrayList<>();

    protected ModuleListResponse() {
        super();
    }

    @Override
    public Object get(String field) {
        switch (field) {
            case MODULES__PROP: return getModules();
        }
        return null;
    }

    @Override
    public void set(String field, Object value) {
        switch (field) {
            // Conversions.asList turns the untyped value into a list of ModuleInfo before it
            // replaces the contents; unknown field names are ignored.
            case MODULES__PROP: internalSetModules(Conversions.asList(ModuleInfo.class, value)); break;
        }
    }

    /**
     * Modules with their type counts
     *
     * @see #addModule(ModuleInfo)
     * @see #removeModule(ModuleInfo)
     */
    public final List<ModuleInfo> getModules() {
        // Returns the live backing list rather than a copy, so callers that modify it modify this
        // message.
        return _modules;
    }

    /** @see #getModules() */
    public ModuleListResponse setModules(List<? extends ModuleInfo> value) {
        internalSetModules(value);
        return this;
    }

    /** Implementation of {@link #setModules(List)} without chain call utility. */
    protected final void internalSetModules(List<? extends ModuleInfo> value) {
        // The null check runs before clear, so a rejected call leaves the current entries
        // untouched.
        if (value == null) {
            throw new IllegalArgumentException("Property 'modules' cannot be null.");
        }
        _modules.clear();
        _modules.addAll(value);
    }

    /** Adds the given value to {@link #getModules()}. */
    public ModuleListResponse addModule(ModuleInfo value) {
        internalAddModule(value);
        return this;
    }

    /** Implementation of {@link #addModule(ModuleInfo)} without chain call utility. */
    protected final void internalAddModule(ModuleInfo value) {
        _modules.add(value);
    }

    /** Removes the given value from {@link #getModules()}. */
    public final void removeModule(ModuleInfo value) {
        // List.remove drops only the first equal entry and does nothing if none matches.
        _modules.remove(value);
    }

    @Override
    public String jsonType() {
        return MODULE_LIST_RESPONSE__TYPE;
    }

    static final List<String> PROPERTIES = createProperties();

    static final Set<String> TRANSIENT_PROPERTIES = createTransientProperties();

    private static List<String> createProperties() {
        return Collections.unmodifiableList(Arrays.asList(MODULES__PROP));
    }

    static Set<String> createTransientProperties() {
        HashSet<String> tmp = new HashSet<>();
        // No properties are transient, so the only property, modules, is always serialized.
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
    public static ModuleListResponse readModuleListResponse(JsonReader in) throws IOException {
        ModuleListResponse result = new ModuleListResponse();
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
        out.name(MODULES__PROP);
        out.beginArray();
        for (ModuleInfo x : getModules()) {
            // Each entry writes its own object inside the array, so ModuleInfo decides its field
            // layout.
            x.writeTo(out);
        }
        out.endArray();
    }

    @Override
    protected void readField(JsonReader in, String field) throws IOException {
            switch (field) {
                // The whole array is collected before setModules runs, so reading replaces the
                // entries rather than appending; two JSON objects give a list of exactly two.
                case MODULES__PROP: {
                    List<ModuleInfo> newValue = new ArrayList<>();
                    in.beginArray();
                    while (in.hasNext()) {
                        newValue.add(ModuleInfo.readModuleInfo(in));
                    }
                    in.endArray();
                    setModules(newValue);
                    break;
                }
            default:
                // Field names other than modules are passed to the base class.
                super.readField(in, field);
            }
    }

}
