package com.cyrarix.tl.ai.core.tools.model.messages;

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
 * Response from a delete operation.
 */
public class DeleteResponse extends AbstractDataObject implements ReflectiveDataObject{

	/**
	 * The message type name.
	 */
	public static final String DELETE_RESPONSE__TYPE = "DeleteResponse";

	/** @see #isSuccess() */
	public static final String SUCCESS__PROP = "success";

	/** @see #getName() */
	public static final String NAME__PROP = "name";

	/** @see #getQualifiedName() */
	public static final String QUALIFIED_NAME__PROP = "qualifiedName";

	/** @see #getElementType() */
	public static final String ELEMENT_TYPE__PROP = "elementType";

	/** @see #getResultMessage() */
	public static final String RESULT_MESSAGE__PROP = "resultMessage";

	/** @see #getDeletedParts() */
	public static final String DELETED_PARTS__PROP = "deletedParts";

	/** @see #getBlockers() */
	public static final String BLOCKERS__PROP = "blockers";

	/**
	 * Creates a {@link DeleteResponse} instance.
	 */
	public static DeleteResponse create() {
		return new DeleteResponse();
	}

	/**
	 * Creates a configuration initialized with default values.
	 */
	protected DeleteResponse() {
		// Use factory method DeleteResponse.create() to create instances of this type.
	}

	private boolean _success = false;

	/**
	 * Empty string rather than null, so a freshly created response always writes a JSON string for
	 * this property.
	 */
	private String _name = "";

	private String _qualifiedName = "";

	private String _elementType = "";

	private String _resultMessage = "";

	/**
	 * Final and never replaced: the setters copy into this list, so a list handed to the getter
	 * earlier keeps seeing later changes.
	 */
	private final List<String> _deletedParts = new ArrayList<>();

	private final List<DeletionBlocker> _blockers = new ArrayList<>();

	/**
	 * Whether the deletion was successful.
	 */
	public final boolean isSuccess() {
		return _success;
	}

	/**
	 * @see #isSuccess()
	 */
	public DeleteResponse setSuccess(boolean value) {
		internalSetSuccess(value);
		return this;
	}

	/**
	 * Internal setter for {@link #isSuccess()} without chain call utility.
	 * 
	 * @see #isSuccess()
	 */
	protected final void internalSetSuccess(boolean value) {
		_success = value;
	}

	/**
	 * Name of the element.
	 */
	public final String getName() {
		return _name;
	}

	/**
	 * @see #getName()
	 */
	public DeleteResponse setName(String value) {
		internalSetName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getName()} without chain call utility.
	 * 
	 * @see #getName()
	 */
	protected final void internalSetName(String value) {
		_name = value;
	}

	/**
	 * Qualified name of the element.
	 */
	public final String getQualifiedName() {
		return _qualifiedName;
	}

	/**
	 * @see #getQualifiedName()
	 */
	public DeleteResponse setQualifiedName(String value) {
		internalSetQualifiedName(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getQualifiedName()} without chain call utility.
	 * 
	 * @see #getQualifiedName()
	 */
	protected final void internalSetQualifiedName(String value) {
		_qualifiedName = value;
	}

	/**
	 * Type of the deleted element.
	 */
	public final String getElementType() {
		return _elementType;
	}

	/**
	 * @see #getElementType()
	 */
	public DeleteResponse setElementType(String value) {
		internalSetElementType(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getElementType()} without chain call utility.
	 * 
	 * @see #getElementType()
	 */
	protected final void internalSetElementType(String value) {
		_elementType = value;
	}

	/**
	 * Result message.
	 */
	public final String getResultMessage() {
		return _resultMessage;
	}

	/**
	 * @see #getResultMessage()
	 */
	public DeleteResponse setResultMessage(String value) {
		internalSetResultMessage(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getResultMessage()} without chain call utility.
	 * 
	 * @see #getResultMessage()
	 */
	protected final void internalSetResultMessage(String value) {
		_resultMessage = value;
	}

	/**
	 * Child elements that were also deleted.
	 */
	public final List<String> getDeletedParts() {
		return _deletedParts;
	}

	/**
	 * @see #getDeletedParts()
	 */
	public DeleteResponse setDeletedParts(List<? extends String> value) {
		internalSetDeletedParts(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getDeletedParts()} without chain call utility.
	 * 
	 * @see #getDeletedParts()
	 */
	protected final void internalSetDeletedParts(List<? extends String> value) {
		// Clears before copying, so the list holds exactly the given elements afterwards; a null
		// argument fails in addAll after the clear has already emptied it.
		_deletedParts.clear();
		_deletedParts.addAll(value);
	}

	/**
	 * @see #getDeletedParts()
	 */
	public DeleteResponse addDeletedPart(String value) {
		internalAddDeletedPart(value);
		return this;
	}

	/**
	 * Implementation of {@link #addDeletedPart(String)} without chain call utility.
	 */
	protected final void internalAddDeletedPart(String value) {
		_deletedParts.add(value);
	}

	/**
	 * Removes the given value from {@link #getDeletedParts()}.
	 */
	public final void removeDeletedPart(String value) {
		// Removes only the first equal entry; duplicates added by addDeletedPart stay.
		_deletedParts.remove(value);
	}

	/**
	 * Any blockers found during deletion (e.g., references from other elements).
	 */
	public final List<DeletionBlocker> getBlockers() {
		return _blockers;
	}

	/**
	 * @see #getBlockers()
	 */
	public DeleteResponse setBlockers(List<? extends DeletionBlocker> value) {
		internalSetBlockers(value);
		return this;
	}

	/**
	 * Internal setter for {@link #getBlockers()} without chain call utility.
	 * 
	 * @see #getBlockers()
	 */
	protected final void internalSetBlockers(List<? extends DeletionBlocker> value) {
		// Checked before clear, so a rejected null leaves the existing blockers untouched.
		if (value == null) {
			throw new IllegalArgumentException("Property 'blockers' cannot be null.");
		}
		_blockers.clear();
		_blockers.addAll(value);
	}

	/**
	 * @see #getBlockers()
	 */
	public DeleteResponse addBlocker(DeletionBlocker value) {
		internalAddBlocker(value);
		return this;
	}

	/**
	 * Implementation of {@link #addBlocker(DeletionBlocker)} without chain call utility.
	 */
	protected final void internalAddBlocker(DeletionBlocker value) {
		_blockers.add(value);
	}

	/**
	 * Removes the given value from {@link #getBlockers()}.
	 */
	public final void removeBlocker(DeletionBlocker value) {
		_blockers.remove(value);
	}

	@Override
	public String jsonType() {
		return DELETE_RESPONSE__TYPE;
	}

	/**
	 * Order matches the order writeFields emits the properties.
	 */
	static final List<String> PROPERTIES = Collections.unmodifiableList(Arrays.asList(
		"success",
		"name",
		"qualifiedName",
		"elementType",
		"resultMessage",
		"deletedParts",
		"blockers"));

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES;
	static {
		HashSet<String> tmp = new HashSet<>();
		// No property is transient, so the set is empty and every property is written.
		tmp.addAll(Arrays.asList());
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	@Override
	public Object get(String field) {
		switch(field) {
			case "success": return isSuccess();
			case "name": return getName();
			case "qualifiedName": return getQualifiedName();
			case "elementType": return getElementType();
			case "resultMessage": return getResultMessage();
			case "deletedParts": return getDeletedParts();
			case "blockers": return getBlockers();
		}
		// Unknown property names yield null instead of failing.
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		switch(field) {
			// A null value here throws NullPointerException on unboxing, since the field is a
			// primitive boolean.
			case "success": internalSetSuccess((Boolean) value); break;
			case "name": internalSetName((String) value); break;
			case "qualifiedName": internalSetQualifiedName((String) value); break;
			case "elementType": internalSetElementType((String) value); break;
			case "resultMessage": internalSetResultMessage((String) value); break;
			// Goes through Conversions so a generic collection from reflective access is turned
			// into a list of the element type.
			case "deletedParts": internalSetDeletedParts(Conversions.asList(String.class, value)); break;
			// Unlike deletedParts, a null here is rejected by internalSetBlockers with
			// IllegalArgumentException.
			case "blockers": internalSetBlockers(Conversions.asList(DeletionBlocker.class, value)); break;
		}
	}

	/**
	 * Reads a new instance from the given reader.
	 */
	public static DeleteResponse readDeleteResponse(JsonReader in) throws IOException {
		// Uses the constructor directly, as create() does, and starts from the defaults.
		DeleteResponse result = new DeleteResponse();
		result.readContent(in);
		return result;
	}

	@Override
	public final void writeTo(JsonWriter out) throws IOException {
		writeContent(out);
	}

	@Override
	protected void writeFields(JsonWriter out) throws IOException {
		// The superclass writes its fields first.
		super.writeFields(out);
		// Write field 'success'.
		out.name("success");
		out.value(isSuccess());
		// Write field 'name'.
		out.name("name");
		out.value(getName());
		// Write field 'qualifiedName'.
		out.name("qualifiedName");
		out.value(getQualifiedName());
		// Write field 'elementType'.
		out.name("elementType");
		out.value(getElementType());
		// Write field 'resultMessage'.
		out.name("resultMessage");
		out.value(getResultMessage());
		// Write field 'deletedParts'.
		out.name("deletedParts");
		out.beginArray();
		// Null entries are written as JSON null.
		for (String x : getDeletedParts()) {
			out.value(x);
		}
		out.endArray();
		// Write field 'blockers'.
		out.name("blockers");
		out.beginArray();
		for (DeletionBlocker x : getBlockers()) {
			x.writeTo(out);
		}
		out.endArray();
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case "success": {
				// Requires a JSON boolean; a JSON null or string here makes the reader fail.
				setSuccess(in.nextBoolean());
				break;
			}
			case "name": {
				// The Optional variant accepts JSON null, so the field can end up null despite its
				// empty-string default.
				setName(JsonUtil.nextStringOptional(in));
				break;
			}
			case "qualifiedName": {
				setQualifiedName(JsonUtil.nextStringOptional(in));
				break;
			}
			case "elementType": {
				setElementType(JsonUtil.nextStringOptional(in));
				break;
			}
			case "resultMessage": {
				setResultMessage(JsonUtil.nextStringOptional(in));
				break;
			}
			case "deletedParts": {
				// Collected into a fresh list and set in one go, so a read that fails mid-array
				// leaves the previous content in place.
				List<String> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(JsonUtil.nextStringOptional(in));
				}
				in.endArray();
				// setDeletedParts copies the elements, so newValue is not kept.
				setDeletedParts(newValue);
				break;
			}
			case "blockers": {
				List<DeletionBlocker> newValue = new ArrayList<>();
				in.beginArray();
				while (in.hasNext()) {
					newValue.add(DeletionBlocker.readDeletionBlocker(in));
				}
				in.endArray();
				setBlockers(newValue);
				break;
			}
			// Unknown names are left to the superclass.
			default: super.readField(in, field);
		}
	}

}
