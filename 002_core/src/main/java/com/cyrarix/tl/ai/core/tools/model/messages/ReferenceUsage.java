/*
 * Holds one reference usage as three strings: owner, reference and usage text. It can be built
 * with chained setters and read or changed by property name through get and set. It also reads
 * from and writes to JSON. readReferenceUsage creates an empty instance and fills it through
 * readField. writeTo emits the fields through writeFields.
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

/**
 * Usage of a reference by name.
 */
public class ReferenceUsage extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link ReferenceUsage} type in JSON format. */
	public static final String REFERENCE_USAGE__TYPE = "ReferenceUsage";

	/** @see #getOwner() */
	public static final String OWNER__PROP = "owner";

	/** @see #getReference() */
	public static final String REFERENCE__PROP = "reference";

	/** @see #getUsage() */
	public static final String USAGE__PROP = "usage";

	/** Creates a {@link ReferenceUsage} instance. */
	public static ReferenceUsage create() {
		return new ReferenceUsage();
	}

	/**
	 * All three fields start as the empty string, so a fresh or partly read instance returns ""
	 * instead of null; setters store whatever they are given without checking.
	 */
	private String _owner = "";

	private String _reference = "";

	private String _usage = "";

	/** Constructor for subclasses. */
	protected ReferenceUsage() {
		super();
	}

	/**
	 * Owning type name.
	 */
	public final String getOwner() {
		return _owner;
	}

	/** @see #getOwner() */
	public ReferenceUsage setOwner(String value) {
		// The public setter delegates to the final internal setter, so the chained API and the
		// reflective set method share one assignment path that subclasses cannot override.
		internalSetOwner(value);
		return this;
	}

	/** Internal setter for {@link #getOwner()} without chain call utility. */
	protected final void internalSetOwner(String value) {
		_owner = value;
	}

	/**
	 * Reference name.
	 */
	public final String getReference() {
		return _reference;
	}

	/** @see #getReference() */
	public ReferenceUsage setReference(String value) {
		internalSetReference(value);
		return this;
	}

	/** Internal setter for {@link #getReference()} without chain call utility. */
	protected final void internalSetReference(String value) {
		_reference = value;
	}

	/**
	 * Usage information.
	 */
	public final String getUsage() {
		return _usage;
	}

	/** @see #getUsage() */
	public ReferenceUsage setUsage(String value) {
		internalSetUsage(value);
		return this;
	}

	/** Internal setter for {@link #getUsage()} without chain call utility. */
	protected final void internalSetUsage(String value) {
		_usage = value;
	}

	@Override
	public String jsonType() {
		// The constant returned here is the type name this object reports to the JSON layer.
		return REFERENCE_USAGE__TYPE;
	}

	/**
	 * All available properties of {@link ReferenceUsage}.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(new String[] { OWNER__PROP, REFERENCE__PROP, USAGE__PROP, }));

	/**
	 * @see de.haumacher.msgbuf.data.ReflectiveDataObject#transientProperties()
	 */
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		// The set is built empty, so none of the three properties is marked transient.
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(new String[] { }));
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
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
		// Each name in PROPERTIES maps to its getter; any other name falls out of the switch and
		// yields null.
		switch (field) {
			case OWNER__PROP: return getOwner();
			case REFERENCE__PROP: return getReference();
			case USAGE__PROP: return getUsage();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		// Values are cast to String, so passing a non-String for a known name throws
		// ClassCastException; unknown names are ignored without error.
		switch (field) {
			case OWNER__PROP: internalSetOwner((String) value); break;
			case REFERENCE__PROP: internalSetReference((String) value); break;
			case USAGE__PROP: internalSetUsage((String) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static ReferenceUsage readReferenceUsage(JsonReader in) throws IOException {
		// Because the fields default to "", any property missing from the JSON input stays "" in
		// the result.
		ReferenceUsage result = new ReferenceUsage();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The base class fields are written first, then all three properties in a fixed order,
		// even when they are empty strings.
		super.writeFields(out);
		out.name(OWNER__PROP);
		out.value(getOwner());
		out.name(REFERENCE__PROP);
		out.value(getReference());
		out.name(USAGE__PROP);
		out.value(getUsage());
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case OWNER__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setOwner(value);
				break;
			}
			case REFERENCE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setReference(value);
				break;
			}
			case USAGE__PROP: {
				String value = JsonUtil.nextStringOptional(in);
				setUsage(value);
				break;
			}
			default:
				// Names this class does not know are handed to the base class, which decides how
				// to treat them.
				super.readField(in, field);
				break;
		}
	}

}
