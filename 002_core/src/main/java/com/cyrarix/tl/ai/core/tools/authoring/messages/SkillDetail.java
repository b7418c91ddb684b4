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
 * Full skill detail including content.
 */
public class SkillDetail extends AbstractDataObject implements ReflectiveDataObject {
	
	/** Type name for {@link SkillDetail}. */
	public static final String SKILL_DETAIL__TYPE = "SkillDetail";
	
	/** Property name for {@link #isExists()}. */
	public static final String EXISTS__PROP = "exists";
	
	/** Property name for {@link #getName()}. */
	public static final String NAME__PROP = "name";
	
	/** Property name for {@link #getDescription()}. */
	public static final String DESCRIPTION__PROP = "description";
	
	/** Property name for {@link #getContent()}. */
	public static final String CONTENT__PROP = "content";
	
	/** Property name for {@link #getTools()}. */
	public static final String TOOLS__PROP = "tools";
	
	/** Creates a {@link SkillDetail} instance. */
	public static SkillDetail create() {
		return new SkillDetail();
	}
	
	/**
	 * Scalar fields start as false or ""; the tools list is final and is never replaced, only
	 * refilled.
	 */
	private boolean _exists = false;
	private String _name = "";
	private String _description = "";
	private String _content = "";
	/**
	 * The list is final, so getTools exposes the live list, and changes made through it show up in
	 * this object.
	 */
	private final List<String> _tools = new ArrayList<>();
	
	/** Constructor for {@link SkillDetail}. */
	protected SkillDetail() {
		super();
	}
	
	/** Whether the skill exists. */
	public final boolean isExists() {
		return _exists;
	}
	
	/**
	 * Setter for {@link #isExists()}.
	 *
	 * @see #isExists()
	 */
	public SkillDetail setExists(boolean value) {
		internalSetExists(value);
		return this;
	}
	
	/** Implementation of {@link #setExists(boolean)}. */
	protected final void internalSetExists(boolean value) {
		_exists = value;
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
	public SkillDetail setName(String value) {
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
	public SkillDetail setDescription(String value) {
		internalSetDescription(value);
		return this;
	}
	
	/** Implementation of {@link #setDescription(String)}. */
	protected final void internalSetDescription(String value) {
		_description = value;
	}
	
	/** Skill content. */
	public final String getContent() {
		return _content;
	}
	
	/**
	 * Setter for {@link #getContent()}.
	 *
	 * @see #getContent()
	 */
	public SkillDetail setContent(String value) {
		internalSetContent(value);
		return this;
	}
	
	/** Implementation of {@link #setContent(String)}. */
	protected final void internalSetContent(String value) {
		_content = value;
	}
	
	/** Tool names referenced by the skill. */
	public final List<String> getTools() {
		// The returned list is the backing list, not a copy.
		return _tools;
	}
	
	/**
	 * Setter for {@link #getTools()}.
	 *
	 * @see #getTools()
	 */
	public SkillDetail setTools(List<? extends String> value) {
		internalSetTools(value);
		return this;
	}
	
	/** Implementation of {@link #setTools(List)}. */
	protected final void internalSetTools(List<? extends String> value) {
		// The list is cleared before the copy, so a null value throws from addAll after the old
		// tools are gone, leaving the list empty.
		_tools.clear();
		// Elements are copied, so later changes to the passed list do not reach this object.
		_tools.addAll(value);
	}
	
	/**
	 * Adds a value to {@link #getTools()}.
	 *
	 * @see #getTools()
	 */
	public SkillDetail addTool(String value) {
		internalAddTool(value);
		return this;
	}
	
	/** Implementation of {@link #addTool(String)}. */
	protected final void internalAddTool(String value) {
		// Duplicates and null are accepted; the list does no checking.
		_tools.add(value);
	}
	
	/** Removes a value from {@link #getTools()}. */
	public final void removeTool(String value) {
		// Only the first equal entry is removed.
		_tools.remove(value);
	}
	
	@Override
	public String jsonType() {
		return SKILL_DETAIL__TYPE;
	}
	
	/**
	 * This order matches the order writeFields uses.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(EXISTS__PROP, NAME__PROP,
		DESCRIPTION__PROP, CONTENT__PROP, TOOLS__PROP));
	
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
		switch (property) {
			case EXISTS__PROP: return isExists();
			case NAME__PROP: return getName();
			case DESCRIPTION__PROP: return getDescription();
			case CONTENT__PROP: return getContent();
			case TOOLS__PROP: return getTools();
		}
		return null;
	}
	
	@Override
	public void set(String property, Object value) {
		switch (property) {
			case EXISTS__PROP: internalSetExists((java.lang.Boolean) value); break;
			case NAME__PROP: internalSetName((java.lang.String) value); break;
			case DESCRIPTION__PROP: internalSetDescription((java.lang.String) value); break;
			case CONTENT__PROP: internalSetContent((java.lang.String) value); break;
			// Conversions.asList converts the raw value to a String list before it replaces the
			// contents.
			case TOOLS__PROP: internalSetTools(Conversions.asList(java.lang.String.class, value)); break;
		}
	}
	
	/** Reads a new instance from the given reader. */
	public static SkillDetail readSkillDetail(JsonReader in) throws IOException {
		SkillDetail result = new SkillDetail();
		result.readContent(in);
		return result;
	}
	
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	
	/**
	 * Superclass fields are written first; the tools property is always written, as [] when the
	 * list is empty.
	 */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(EXISTS__PROP);
		out.value(isExists());
		out.name(NAME__PROP);
		out.value(getName());
		out.name(DESCRIPTION__PROP);
		out.value(getDescription());
		out.name(CONTENT__PROP);
		out.value(getContent());
		out.name(TOOLS__PROP);
		out.beginArray();
		for (String x : getTools()) {
			// Tool entries are written in list order, including any duplicates.
			out.value(x);
		}
		out.endArray();
	}
	
	@Override
	protected void readField(JsonReader in, String property) throws IOException {
		switch (property) {
			case EXISTS__PROP: {
				boolean value;
				value = in.nextBoolean();
				setExists(value);
				break;
			}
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
			case CONTENT__PROP: {
				String value;
				value = JsonUtil.nextStringOptional(in);
				setContent(value);
				break;
			}
			case TOOLS__PROP: {
				// Entries are gathered into a fresh list and then copied in by setTools, so a read
				// that fails partway leaves the current tools untouched.
				List<String> value = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// A JSON null element is added to the list as null.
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
