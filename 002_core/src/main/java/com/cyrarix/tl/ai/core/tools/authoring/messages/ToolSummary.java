package com.cyrarix.tl.ai.core.tools.authoring.messages;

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
 * Compact tool entry for tool list results.
 */
public class ToolSummary extends AbstractDataObject implements ReflectiveDataObject {
	
	/** Type name for {@link ToolSummary}. */
	public static final String TOOL_SUMMARY__TYPE = "ToolSummary";
	
	/** Property name for {@link #getName()}. */
	public static final String NAME__PROP = "name";
	
	/** Property name for {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";
	
	/** Property name for {@link #getMode()}. */
	public static final String MODE__PROP = "mode";
	
	/** Creates a {@link ToolSummary} instance. */
	public static ToolSummary create() {
		return new ToolSummary();
	}
	
	/**
	 * Fields start as empty strings, so an unset summary writes "" for all three properties, never
	 * null.
	 */
	private String _name = "";
	private String _description = "";
	private String _mode = "";
	
	/** Constructor for {@link ToolSummary}. */
	protected ToolSummary() {
		super();
	}
	
	/** Tool name. */
	public final String getName() {
		return _name;
	}
	
	/**
	 * Setter for {@link #getName()}.
	 *
	 * @see #getName()
	 */
	public ToolSummary setName(String value) {
		internalSetName(value);
		return this;
	}
	
	/** Implementation of {@link #setName(String)}. */
	protected final void internalSetName(String value) {
		_name = value;
	}
	
	/** Short description of the tool. */
	public final String getDescription() {
		return _description;
	}
	
	/**
	 * Setter for {@link #getDescription()}.
	 *
	 * @see #getDescription()
	 */
	public ToolSummary setDescription(String value) {
		internalSetDescription(value);
		return this;
	}
	
	/** Implementation of {@link #setDescription(String)}. */
	protected final void internalSetDescription(String value) {
		_description = value;
	}
	
	/** Selection mode of the tool. */
	public final String getMode() {
		return _mode;
	}
	
	/**
	 * Setter for {@link #getMode()}.
	 *
	 * @see #getMode()
	 */
	public ToolSummary setMode(String value) {
		internalSetMode(value);
		return this;
	}
	
	/** Implementation of {@link #setMode(String)}. */
	protected final void internalSetMode(String value) {
		_mode = value;
	}
	
	@Override
	public String jsonType() {
		return TOOL_SUMMARY__TYPE;
	}
	
	/**
	 * This order matches the order writeFields uses.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(NAME__PROP, DESCRIPTION__PROP,
		MODE__PROP));
	
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	
	/**
	 * The set is empty, so every property is serialized.
	 */
	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}
	
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	
	@Override
	public Object get(String property) {
		// An unknown property name yields null.
		switch (property) {
			case NAME__PROP: return getName();
			case DESCRIPTION__PROP: return getDescription();
			case MODE__PROP: return getMode();
		}
		return null;
	}
	
	@Override
	public void set(String property, Object value) {
		// An unknown property name is ignored without error; a non-String value fails the cast.
		switch (property) {
			case NAME__PROP: internalSetName((java.lang.String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((java.lang.String) value); break;
			case MODE__PROP: internalSetMode((java.lang.String) value); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static ToolSummary readToolSummary(JsonReader in) throws IOException {
		// Properties absent from the JSON keep their "" defaults.
		ToolSummary result = new ToolSummary();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields are written before name, description and mode.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(MODE__PROP);
		out.value(getMode());
	}
	
	@Override
	protected void readField(JsonReader in, String property) throws IOException {
		switch (property) {
			case NAME__PROP: {
				String value;
				// A JSON null becomes a null name, not "", because the setter performs no check.
				value = JsonUtil.nextStringOptional(in);
				setName(value);
				break;
			}
			case DESCRIPTION__PROP: {
				String value;
				value = JsonUtil.nextStringOptional(in);
				setDescription(value);
				break;
			}
			case MODE__PROP: {
				String value;
				value = JsonUtil.nextStringOptional(in);
				setMode(value);
				break;
			}
			// Unknown properties go to the superclass handler.
			default: super.readField(in, property);
		}
	}
	
}
