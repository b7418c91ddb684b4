package com.cyrarix.tl.ai.core.tools.authoring.messages;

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
 * Result of listing the tools of the registry.
 */
public class ToolListResult extends AbstractDataObject implements ReflectiveDataObject {

	/** Type identifier for {@link ToolListResult}. */
	public static final String TOOL_LIST_RESULT__TYPE = "ToolListResult";

	/** Identifier for the property {@link #getTools() Tools}. */
	public static final String TOOLS__PROP = "tools";

	/** Creates a new {@link ToolListResult} instance. */
	public static ToolListResult create() {
		return new ToolListResult();
	}

	/**
	 * Final and owned here; the elements are ToolSummary objects that are serialized as
	 * nested objects.
	 */
	private final List<ToolSummary> _tools = new ArrayList<>();

	static final List<String> PROPERTIES;
	static {
		{ List<String> local = Arrays.asList(
			TOOLS__PROP
		);
		PROPERTIES = Collections.unmodifiableList(local);
		}
		{
			HashSet<String> tmp = new HashSet<>();
			tmp.addAll(Arrays.asList());
			TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
		}
	}
	static final Set<String> TRANSIENT_PROPERTIES;

	@SuppressWarnings("unused")
	protected ToolListResult() {
		// Default constructor for deserialization.
	}

	/** The available tools. */
	public final List<ToolSummary> getTools() {
		return _tools;
	}

	/** @see #getTools() */
	public ToolListResult setTools(List<? extends ToolSummary> value) {
		internalSetTools(value);
		return this;
	}

	/** @see #getTools() */
	protected final void internalSetTools(List<? extends ToolSummary> value) {
		// The guard runs before clear(), so a rejected null leaves the existing tools untouched.
		if (value == null) {
			throw new IllegalArgumentException("Property 'tools' cannot be null.");
		}
		_tools.clear();
		_tools.addAll(value);
	}

	/** Adds a value to {@link #getTools()}. */
	public ToolListResult addTool(ToolSummary value) {
		internalAddTool(value);
		return this;
	}

	/** Adds a value to {@link #getTools()}. */
	protected final void internalAddTool(ToolSummary value) {
		// A null element is accepted here but makes writeFields fail when it calls writeTo on it.
		_tools.add(value);
	}

	/** Removes a value from {@link #getTools()}. */
	public final void removeTool(ToolSummary value) {
		// Equality decides which element is removed, and only the first match is taken.
		_tools.remove(value);
	}

	@Override
	public String jsonType() {
		return TOOL_LIST_RESULT__TYPE;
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
			case TOOLS__PROP: return getTools();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			// A null value passes through Conversions.asList and, if that returns null, is then
			// rejected by the null check in internalSetTools.
			case TOOLS__PROP: internalSetTools(Conversions.asList(ToolSummary.class, value)); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ToolListResult readToolListResult(JsonReader in) throws IOException {
		ToolListResult result = new ToolListResult();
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
		out.name(TOOLS__PROP);
		out.beginArray();
		for (ToolSummary x : getTools()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TOOLS__PROP: {
				List<ToolSummary> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					// Each element is parsed as a full ToolSummary object.
					newValue.add(ToolSummary.readToolSummary(in));
				}
				in.endArray();
				// The list is set only after the array has been read completely, so a read error
				// leaves the previous tools in place.
				setTools(newValue);
				break;
			}
			default: super.readField(in, field);
		}
	}

}
