package com.cyrarix.tl.ai.core.provider.openai.messages;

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
 * Streaming event that carries an output item at a given output index.
 */
public class OutputItemEvent extends AbstractDataObject implements ReflectiveDataObject {

	/** Identifier for the {@link OutputItemEvent} data type. */
	public static final String OUTPUT_ITEM_EVENT__TYPE = "OutputItemEvent";

	/** Property name for {@link #getType()}. */
	public static final String TYPE__PROP = "type";

	/** Property name for {@link #getOutputIndex()}. */
	public static final String OUTPUT_INDEX__PROP = "output_index";

	/** Property name for {@link #getItem()}. */
	public static final String ITEM__PROP = "item";

	/** Creates a {@link OutputItemEvent} instance. */
	public static OutputItemEvent create() {
		// Each call returns a new, independent instance with all fields at their declared
		// defaults.
		return new OutputItemEvent();
	}

	/**
	 * Empty string, not null, so a fresh event writes "type": "" rather than failing or writing
	 * null.
	 */
	private String _type = "";
	/**
	 * Zero is also a valid index, so a missing "output_index" in the input cannot be told apart
	 * from index 0.
	 */
	private int _outputIndex = 0;
	/**
	 * Null means no item; writeFields then omits the "item" key entirely instead of writing null.
	 */
	private OutputItemInfo _item = null;

	/**
	 * Creates a {@link OutputItemEvent} instance.
	 *
	 * @see #create()
	 */
	protected OutputItemEvent() {
		super();
	}

	/** Value of {@link #getType()}. */
	public final String getType() {
		return _type;
	}

	/**
	 * Setter for {@link #getType()}.
	 */
	public OutputItemEvent setType(String value) {
		internalSetType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getType()}.
	 */
	protected final void internalSetType(String value) {
		_type = value;
	}

	/** Value of {@link #getOutputIndex()}. */
	public final int getOutputIndex() {
		return _outputIndex;
	}

	/**
	 * Setter for {@link #getOutputIndex()}.
	 */
	public OutputItemEvent setOutputIndex(int value) {
		internalSetOutputIndex(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getOutputIndex()}.
	 */
	protected final void internalSetOutputIndex(int value) {
		_outputIndex = value;
	}

	/** Value of {@link #getItem()}. */
	public final OutputItemInfo getItem() {
		return _item;
	}

	/**
	 * Setter for {@link #getItem()}.
	 */
	public OutputItemEvent setItem(OutputItemInfo value) {
		internalSetItem(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getItem()}.
	 */
	protected final void internalSetItem(OutputItemInfo value) {
		_item = value;
	}

	/**
	 * Checks, whether {@link #getItem()} has a value.
	 */
	public final boolean hasItem() {
		return _item != null;
	}

	@Override
	public String jsonType() {
		return OUTPUT_ITEM_EVENT__TYPE;
	}

	/** All properties of the type <code>OutputItemEvent</code> in the order of their declaration. */
	static final List<String> PROPERTIES =
		Collections.unmodifiableList(Arrays.asList(TYPE__PROP, OUTPUT_INDEX__PROP, ITEM__PROP));

	/** @see #PROPERTIES */
	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	/** The transient properties of <code>OutputItemEvent</code>. */
	static final Set<String> TRANSIENT_PROPERTIES =
		Collections.unmodifiableSet(fillTransientProperties(new HashSet<>()));

	private static Set<String> fillTransientProperties(HashSet<String> result) {
		result.addAll(Arrays.asList());
		return result;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case TYPE__PROP: return getType();
			// The int is boxed to an Integer here, matching the cast that set() expects for this
			// property.
			case OUTPUT_INDEX__PROP: return getOutputIndex();
			case ITEM__PROP: return getItem();
			// Unknown names yield null rather than throwing, so null is also what a caller sees
			// for a misspelled property.
			default: return null;
		}
	}

	@Override
	public void set(String field, Object value) {
		// Unknown property names fall through the switch and are silently ignored.
		switch (field) {
			case TYPE__PROP: internalSetType((String) value); break;
			// Unboxing a null value here throws NullPointerException, and a non-Integer value
			// throws ClassCastException.
			case OUTPUT_INDEX__PROP: internalSetOutputIndex((Integer) value); break;
			case ITEM__PROP: internalSetItem((OutputItemInfo) value); break;
		}
	}

	/** Reads a new instance from the given reader. */
	public static OutputItemEvent readOutputItemEvent(JsonReader in) throws IOException {
		OutputItemEvent result = new OutputItemEvent();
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
		out.name(TYPE__PROP);
		out.value(getType());
		out.name(OUTPUT_INDEX__PROP);
		out.value(getOutputIndex());
		// The item is written only when present, so reading the output back leaves the item null,
		// as before.
		if (hasItem()) {
			out.name(ITEM__PROP);
			getItem().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case TYPE__PROP: {
				// nextStringOptional may hand back null for a JSON null, which then replaces the
				// empty-string default.
				setType(JsonUtil.nextStringOptional(in));
				break;
			}
			case OUTPUT_INDEX__PROP: {
				// nextInt fails on a JSON null or a non-integer number, so this field must hold a
				// plain integer.
				setOutputIndex(in.nextInt());
				break;
			}
			case ITEM__PROP: {
				setItem(OutputItemInfo.readOutputItemInfo(in));
				break;
			}
			default:
				// Fields not listed here are passed to the base class, which decides how unknown
				// keys are handled.
				super.readField(in, field);
				break;
		}
	}

}
