package com.cyrarix.tl.ai.core.tools.authoring.messages;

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
 * Compact skill entry for list results.
 */
public class SkillSummary extends AbstractDataObject implements ReflectiveDataObject {
	
	/** Type name for {@link SkillSummary}. */
	public static final String SKILL_SUMMARY__TYPE = "SkillSummary";
	
	/** Property name for {@link #getName()}. */
	public static final String NAME__PROP = "name";
	
	/** Property name for {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";
	
	/** Property name for {@link #getTools()}. */
	public static final String TOOLS__PROP = "tools";
	
	/** Creates a {@link SkillSummary} instance. */
	public static SkillSummary create() {
		return new SkillSummary();
	}
	
	/**
	 * Fields start as "" and an empty list, so an unset summary writes no nulls.
	 */
	private String _name = "";
	private String _description = "";
	/**
	 * The list is final; setTools refills it instead of replacing it.
	 */
	private final List<String> _tools = new ArrayList<>();
	
	/** Constructor for {@link SkillSummary}. */
	protected SkillSummary() {
		super();
	}
	
	/** Skill name. */
	public final String getName() {
		return _name;
	}
	
	/**
	 * Setter for {@link #getName()}.
	 *
	 * @see #getName()
	 */
	public SkillSummary setName(String value) {
		internalSetName(value);
		return this;
	}
	
	/** Implementation of {@link #setName(String)}. */
	protected final void internalSetName(String value) {
		_name = value;
	}
	
	/** Skill description. */
	public final String getDescription() {
		return _description;
	}
	
	/**
	 * Setter for {@link #getDescription()}.
	 *
	 * @see #getDescription()
	 */
	public SkillSummary setDescription(String value) {
		internalSetDescription(value);
		return this;
	}
	
	/** Implementation of {@link #setDescription(String)}. */
	protected final void internalSetDescription(String value) {
		_description = value;
	}
	
	/** Tool names referenced by this skill. */
	public final List<String> getTools() {
		// The returned list is the backing list, so changes made through it alter this summary.
		return _tools;
	}
	
	/**
	 * Setter for {@link #getTools()}.
	 *
	 * @see #getTools()
	 */
	public SkillSummary setTools(List<? extends String> value) {
		internalSetTools(value);
		return this;
	}
	
	/** Implementation of {@link #setTools(List)}. */
	protected final void internalSetTools(List<? extends String> value) {
		// There is no null check here, so a null argument throws from addAll after clearing, which
		// leaves the list empty.
		_tools.clear();
		_tools.addAll(value);
	}
	
	/**
	 * Adds a value to {@link #getTools()}.
	 *
	 * @see #getTools()
	 */
	public SkillSummary addTool(String value) {
		internalAddTool(value);
		return this;
	}
	
	/** Implementation of {@link #addTool(String)}. */
	protected final void internalAddTool(String value) {
		// Duplicates and null are accepted.
		_tools.add(value);
	}
	
	/** Removes a value from {@link #getTools()}. */
	public final void removeTool(String value) {
		// Only the first equal entry is removed.
		_tools.remove(value);
	}
	
	@Override
	public String jsonType() {
		return SKILL_SUMMARY__TYPE;
	}
	
	/**
	 * This order matches the order writeFields uses.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(NAME__PROP, DESCRIPTION__PROP,
		TOOLS__PROP));
	
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	
	/**
	 * The set is empty, so all properties are serialized.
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
		switch (property) {
			case NAME__PROP: return getName();
			case DESCRIPTION__PROP: return getDescription();
			case TOOLS__PROP: return getTools();
		}
		return null;
	}
	
	@Override
	public void set(String property, Object value) {
		switch (property) {
			case NAME__PROP: internalSetName((java.lang.String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((java.lang.String) value); break;
			// The raw value is converted to a String list before it replaces the contents.
			case TOOLS__PROP: internalSetTools(Conversions.asList(java.lang.String.class, value)); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static SkillSummary readSkillSummary(JsonReader in) throws IOException {
		SkillSummary result = new SkillSummary();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields are written first; tools is always written, as [] when empty.
		super.writeFields(out);
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(TOOLS__PROP);
		out.beginArray();
		for (String x : getTools()) {
			out.value(x);
		}
		out.endArray();
	}
	
	@Override
	protected void readField(JsonReader in, String property) throws IOException {
		switch (property) {
			case NAME__PROP: {
				String value;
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
			case TOOLS__PROP: {
				// Entries are collected first and copied in by setTools, so a failed read leaves
				// the existing tools unchanged.
				List<String> value = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// A JSON null element is kept as a null entry.
					value.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				setTools(value);
				break;
			}
			// Unknown properties go to the superclass handler.
			default: super.readField(in, property);
		}
	}
	
}
