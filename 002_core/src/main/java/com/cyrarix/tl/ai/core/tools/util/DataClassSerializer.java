package com.cyrarix.tl.ai.core.tools.util;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.tools.model.messages.ErrorResponse;

import de.haumacher.msgbuf.data.DataObject;
import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;

/**
 * Writes the message objects that tools answer with as JSON text.
 */
public final class DataClassSerializer {

	private DataClassSerializer() {
	}

	/**
	 * The message as a plain JSON object.
	 *
	 * @param caller
	 *        The class that serializes, named in the log when writing fails.
	 * @param operation
	 *        The operation that serializes, named in the log when writing fails.
	 */
	public static String toJson(DataObject message, Class<?> caller, String operation) {
		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			message.writeTo(json);
		} catch (IOException ex) {
			Logger.error(operation + ": cannot write the result as JSON.", ex, caller);
			throw new IllegalStateException("Cannot write the result of " + operation + " as JSON.", ex);
		}
		return buffer.toString();
	}

	/**
	 * A JSON object <code>{"error": message}</code>.
	 */
	public static String errorToJson(String message, Class<?> caller, String operation) {
		return toJson(ErrorResponse.create().setError(message == null ? "" : message), caller, operation);
	}
}
