package com.cyrarix.tl.ai.core.tools.script.messages;

import de.haumacher.msgbuf.binary.DataReader;
import de.haumacher.msgbuf.binary.DataWriter;
import de.haumacher.msgbuf.data.ProtocolEnum;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;

/**
 * Types of validation errors.
 */
public enum ErrorType implements ProtocolEnum {
	/**
	 * The script contains invalid syntax.
	 */
	SYNTAX_ERROR("SYNTAX_ERROR"),

	/**
	 * The script contains invalid tokens.
	 */
	LEXICAL_ERROR("LEXICAL_ERROR"),

	/**
	 * The script doesn't match expected tl-script structure.
	 */
	VALIDATION_ERROR("VALIDATION_ERROR");

	private final String _protocolName;

	private ErrorType(String protocolName) {
		_protocolName = protocolName;
	}

	@Override
	public String protocolName() {
		return _protocolName;
	}

	/**
	 * Null maps to null, but any unknown non-null name falls back to SYNTAX_ERROR rather than
	 * failing.
	 */
	public static ErrorType valueOfProtocol(String name) {
		if (name == null) {
			return null;
		}
		switch (name) {
			case "SYNTAX_ERROR":
				return SYNTAX_ERROR;
			case "LEXICAL_ERROR":
				return LEXICAL_ERROR;
			case "VALIDATION_ERROR":
				return VALIDATION_ERROR;
		}
		// Unrecognized protocol names are read as SYNTAX_ERROR, so a misspelled or newer value is
		// not rejected.
		return SYNTAX_ERROR;
	}

	/**
	 * Writes this {@link ErrorType} to the given {@link JsonWriter}.
	 */
	public final void writeTo(JsonWriter out) throws IOException {
		out.value(this.protocolName());
	}

	/**
	 * Reads a {@link ErrorType} from the given {@link JsonReader}.
	 */
	public static ErrorType readErrorType(JsonReader in) throws IOException {
		return valueOfProtocol(in.nextString());
	}

	/**
	 * Writes this {@link ErrorType} to the given {@link DataWriter}.
	 */
	public final void writeTo(DataWriter out) throws IOException {
		// Binary codes start at 1, and 0 is written only by the unreachable default branch.
		switch (this) {
			case SYNTAX_ERROR: out.value(1); break;
			case LEXICAL_ERROR: out.value(2); break;
			case VALIDATION_ERROR: out.value(3); break;
			default: out.value(0); break;
		}
	}

	/**
	 * Reads a {@link ErrorType} from the given {@link DataReader}.
	 */
	public static ErrorType readErrorType(DataReader in) throws IOException {
		// Any code other than 1 to 3, including 0, reads back as SYNTAX_ERROR.
		switch (in.nextInt()) {
			case 1: return SYNTAX_ERROR;
			case 2: return LEXICAL_ERROR;
			case 3: return VALIDATION_ERROR;
		}
		return SYNTAX_ERROR;
	}

}
