/*
 * Pairs two strings, a subclass and its usage, as a JSON data object. It follows the same pattern
 * as the neighbouring message types. create() and the chained setters build an instance,
 * readSubclassUsage parses one into a fresh object, and writeTo serializes it. writeFields emits
 * subclass before usage. The reflective get and set expose both properties by name.
 */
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

public class SubclassUsage extends AbstractDataObject implements ReflectiveDataObject {
	public static final String SUBCLASS_USAGE__TYPE = "SubclassUsage";
	public static final String SUBCLASS__PROP = "subclass";
	public static final String USAGE__PROP = "usage";
	public static SubclassUsage create() {
		return new SubclassUsage();
	}
	/**
	 * Both properties start as empty strings, so a bare create() writes "" for each.
	 */
	private String _subclass = "";
	private String _usage = "";
	protected SubclassUsage() {
	}
	public final String getSubclass() {
		return _subclass;
	}
	public SubclassUsage setSubclass(String value) {
		internalSetSubclass(value);
		return this;
	}
	protected final void internalSetSubclass(String value) {
		_subclass = value;
	}
	public final String getUsage() {
		return _usage;
	}
	public SubclassUsage setUsage(String value) {
		internalSetUsage(value);
		return this;
	}
	protected final void internalSetUsage(String value) {
		_usage = value;
	}
	@Override
	public String jsonType() {
		return SUBCLASS_USAGE__TYPE;
	}
	/**
	 * Same order as writeFields.
	 */
	static final List<String> PROPERTIES = 
		Collections.unmodifiableList(Arrays.asList(SUBCLASS__PROP, USAGE__PROP));
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}
	static final Set<String> TRANSIENT_PROPERTIES = 
		Collections.unmodifiableSet(new HashSet<>(Arrays.asList()));
	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}
	@Override
	public Object get(String field) {
		// Unknown names return null rather than throwing.
		switch (field) {
			case SUBCLASS__PROP: return getSubclass();
			case USAGE__PROP: return getUsage();
		}
		return null;
	}
	@Override
	public void set(String field, Object value) {
		// Unknown names are ignored silently. The String casts accept null but throw a
		// ClassCastException on any other type.
		switch (field) {
		case SUBCLASS__PROP: {
			internalSetSubclass((String) value);
			break;
		}
		case USAGE__PROP: {
			internalSetUsage((String) value);
			break;
		}
		}
	}
	/**
	 * A property absent from the input keeps its empty-string default, because the object is new.
	 */
	public static SubclassUsage readSubclassUsage(JsonReader in) throws IOException {
		SubclassUsage result = new SubclassUsage();
		result.readContent(in);
		return result;
	}
	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// Superclass fields come first, then subclass and usage in that order.
		super.writeFields(out);
		out.name(SUBCLASS__PROP);
		out.value(getSubclass());
		out.name(USAGE__PROP);
		out.value(getUsage());
	}
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case SUBCLASS__PROP: {
				setSubclass(JsonUtil.nextStringOptional(in));
				break;
			}
			case USAGE__PROP: {
				setUsage(JsonUtil.nextStringOptional(in));
				break;
			}
			// Names other than subclass and usage are handed to the superclass.
			default: super.readField(in, field);
		}
	}
}
