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
 * Response data with success flag, name, TID and creation flag.
 */
public class ModuleResponse extends AbstractDataObject implements ReflectiveDataObject {

	/** 
	 * Type identifier for the {@link ModuleResponse} type in JSON format.
	 */
	public static final String MODULE_RESPONSE__TYPE = "ModuleResponse";

	/** 
	 * Identifier for the property {@link #isSuccess()} in JSON format.
	 * 
	 * @see #isSuccess()
	 */
	public static final String SUCCESS__PROP = "success";

	/** 
	 * Identifier for the property {@link #getName()} in JSON format.
	 * 
	 * @see #getName()
	 */
	public static final String NAME__PROP = "name";

	/** 
	 * Identifier for the property {@link #getTid()} in JSON format.
	 * 
	 * @see #getTid()
	 */
	public static final String TID__PROP = "tid";

	/** 
	 * Identifier for the property {@link #isCreated()} in JSON format.
	 * 
	 * @see #isCreated()
	 */
	public static final String CREATED__PROP = "created";

	/**
	 * Factory for an instance with all defaults: both flags false, name and TID empty strings.
	 */
	public static ModuleResponse create() {
		return new ModuleResponse();
	}

	private boolean _success = false;

	private String _name = "";

	private String _tid = "";

	private boolean _created = false;

	protected ModuleResponse() {
		super();
	}

	/** 
	 * Getter for the property <em>success</em>.
	 */
	public final boolean isSuccess() {
		return _success;
	}

	/**
	 * @see #isSuccess()
	 */
	public ModuleResponse setSuccess(boolean value) {
		internalSetSuccess(value);
		return this;
	}

	/**
	 * @see #isSuccess()
	 */
	protected final void internalSetSuccess(boolean value) {
		_success = value;
	}

	/** 
	 * Getter for the property <em>name</em>.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public ModuleResponse setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * @see #getName()
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/** 
	 * Getter for the property <em>tid</em>.
	 */
	public final String getTid() {
		return _tid;
	}

	/**
	 * @see #getTid()
	 */
	public ModuleResponse setTid(String value) {
		internalSetTid(value);
		return this;
	}

	/**
	 * @see #getTid()
	 */
	protected final void internalSetTid(String value) {
		_tid = value;
	}

	/** 
	 * Getter for the property <em>created</em>.
	 */
	public final boolean isCreated() {
		return _created;
	}

	/**
	 * @see #isCreated()
	 */
	public ModuleResponse setCreated(boolean value) {
		internalSetCreated(value);
		return this;
	}

	/**
	 * @see #isCreated()
	 */
	protected final void internalSetCreated(boolean value) {
		_created = value;
	}

	@Override
	public String jsonType() {
		return MODULE_RESPONSE__TYPE;
	}

	/**
	 * Declaration order of the property names; properties() hands out this list, so reflective
	 * callers see success, name, tid, created in this order.
	 */
	static final List<String> PROPERTIES;

	static {
		List<String> local = Arrays.asList(
				SUCCESS__PROP, 
				NAME__PROP, 
				TID__PROP, 
				CREATED__PROP);
		PROPERTIES = Collections.unmodifiableList(local);
	}
	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		// The transient set is empty, so every listed property is also serialized.
		Set<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList(new String[0]));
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

	/**
	 * Unknown field names yield null rather than an exception, so a null result cannot tell an
	 * unknown name apart from a property holding null.
	 */
	@Override
	public Object get(String field) {
		switch (field) {
			case SUCCESS__PROP: return isSuccess();
			case NAME__PROP: return getName();
			case TID__PROP: return getTid();
			case CREATED__PROP: return isCreated();
			default: return null;
		}
	}

	/**
	 * Boolean values are unboxed here, so a null or non-Boolean value for success or created
	 * throws; unknown names are ignored silently.
	 */
	@Override
	public void set(String field, Object value) {
		switch (field) {
			case SUCCESS__PROP: internalSetSuccess((Boolean) value); break;
			case NAME__PROP: internalSetName((String) value); break;
			case TID__PROP: internalSetTid((String) value); break;
			case CREATED__PROP: internalSetCreated((Boolean) value); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static ModuleResponse readModuleResponse(JsonReader in) throws IOException {
		ModuleResponse result = new ModuleResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	/**
	 * Superclass fields are written first; the property names below must stay equal to the
	 * readField cases or a written object will not read back.
	 */
	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		super.writeFields(out);
		out.name(SUCCESS__PROP);
		out.value(isSuccess());
		out.name(NAME__PROP);
		out.value(getName());
		out.name(TID__PROP);
		out.value(getTid());
		out.name(CREATED__PROP);
		out.value(isCreated());
	}

	/**
	 * Names and TIDs may arrive as JSON null and are then stored as null, replacing the
	 * empty-string default.
	 */
	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case SUCCESS__PROP: {
				setSuccess(in.nextBoolean());
				break;
			}
			case NAME__PROP: {
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case TID__PROP: {
				setTid(JsonUtil.nextStringOptional(in));
				break;
			}
			case CREATED__PROP: {
				setCreated(in.nextBoolean());
				break;
			}
			// Unrecognized fields go to the superclass, which decides whether to skip or reject
			// them.
			default:
				super.readField(in,field);
		}
	}

}
