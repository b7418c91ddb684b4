/*
 * Holds a message's id and model strings plus an optional UsageInfo under the keys id, model and
 * usage. The two strings start as empty strings and are always written; usage starts as null and
 * is written only when set, through its own writeTo. Reading goes through readMessageInfo, whose
 * inherited readContent hands each key to readField, and usage is parsed by
 * UsageInfo.readUsageInfo. MessageStartEvent nests one instance under its message key.
 */
package com.cyrarix.tl.ai.core.provider.anthropic.messages;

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

public class MessageInfo extends AbstractDataObject implements ReflectiveDataObject {

	public static final String MESSAGE_INFO__TYPE = "MessageInfo";

	public static final String ID__PROP = "id";
	public static final String MODEL__PROP = "model";
	public static final String USAGE__PROP = "usage";

	public static MessageInfo create() {
		return new MessageInfo();
	}

	/**
	 * Empty-string defaults mean a missing id or model reads back as "", not null.
	 */
	private String _id = "";

	private String _model = "";

	/**
	 * Null marks usage as absent; hasUsage is the test writeFields uses to leave the key out.
	 */
	private UsageInfo _usage = null;

	protected MessageInfo() {
		super();
	}

	public final String getId() {
		return _id;
	}

	public MessageInfo setId(String value) {
		internalSetId(value);
		return this;
	}

	protected final void internalSetId(String value) {
		_id = value;
	}

	public final String getModel() {
		return _model;
	}

	public MessageInfo setModel(String value) {
		internalSetModel(value);
		return this;
	}

	protected final void internalSetModel(String value) {
		_model = value;
	}

	public final UsageInfo getUsage() {
		return _usage;
	}

	/**
	 * Stores the reference passed in, so the caller and this instance share the same UsageInfo
	 * object.
	 */
	public MessageInfo setUsage(UsageInfo value) {
		internalSetUsage(value);
		return this;
	}

	protected final void internalSetUsage(UsageInfo value) {
		_usage = value;
	}

	public final boolean hasUsage() {
		return _usage != null;
	}

	@Override
	public String jsonType() {
		return MESSAGE_INFO__TYPE;
	}

	static final List<String> PROPERTIES;

	static {
		PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			ID__PROP,
			MODEL__PROP,
			USAGE__PROP));
	}

	@Override
	public List<String> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<String> transientProperties() {
		return TRANSIENT_PROPERTIES;
	}

	static final Set<String> TRANSIENT_PROPERTIES;

	static {
		HashSet<String> tmp = new HashSet<>();
		tmp.addAll(Arrays.asList());
		
		TRANSIENT_PROPERTIES = Collections.unmodifiableSet(tmp);
	}

	@Override
	public Object get(String field) {
		switch (field) {
			case ID__PROP: return getId();
			case MODEL__PROP: return getModel();
			// Returns null for an unset usage, the same as for an unknown name.
			case USAGE__PROP: return getUsage();
		}
		return null;
	}

	@Override
	public void set(String field, Object value) {
		switch (field) {
			case ID__PROP: internalSetId((String) value); break;
			case MODEL__PROP: internalSetModel((String) value); break;
			// A value that is neither a UsageInfo nor null throws ClassCastException; unknown
			// names are ignored.
			case USAGE__PROP: internalSetUsage((UsageInfo) value); break;
		}
	}

	public static MessageInfo readMessageInfo(JsonReader in) throws IOException {
		MessageInfo result = new MessageInfo();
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
		// id and model are written even when empty, before the optional usage.
		out.name(ID__PROP);
		out.value(getId());
		out.name(MODEL__PROP);
		out.value(getModel());
		if (hasUsage()) {
			out.name(USAGE__PROP);
			getUsage().writeTo(out);
		}
	}

	@Override
	protected void readField(JsonReader in, String field) throws IOException {
		switch (field) {
			case ID__PROP: {
				setId(JsonUtil.nextStringOptional(in));
				break;
			}
			case MODEL__PROP: {
				setModel(JsonUtil.nextStringOptional(in));
				break;
			}
			case USAGE__PROP: {
				// A repeated usage key replaces the earlier one with a freshly parsed UsageInfo.
				setUsage(UsageInfo.readUsageInfo(in));
				break;
			}
			default: 
				super.readField(in, field);
		}
	}

}
