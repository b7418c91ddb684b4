package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * The JSON helpers of the generated message classes, with the reading and writing of untyped
 * values (maps, lists, strings, numbers, booleans and {@code null}).
 */
public class JsonUtil extends de.haumacher.msgbuf.json.JsonUtil {

	/**
	 * Reads the next value as a {@link Map}, {@link java.util.List}, {@link String},
	 * {@link Number}, {@link Boolean} or {@code null}.
	 */
	public static Object nextJsonValue(JsonReader in) throws IOException {
		return JsonTree.readValue(in);
	}

	/**
	 * Writes an untyped value as read by {@link #nextJsonValue(JsonReader)}.
	 */
	public static void writeJsonValue(JsonWriter out, Object value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else if (value instanceof Map<?, ?> map) {
			out.beginObject();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				out.name(String.valueOf(entry.getKey()));
				writeJsonValue(out, entry.getValue());
			}
			out.endObject();
		} else if (value instanceof Iterable<?> list) {
			out.beginArray();
			for (Object element : list) {
				writeJsonValue(out, element);
			}
			out.endArray();
		} else if (value instanceof Number number) {
			out.value(number);
		} else if (value instanceof Boolean bool) {
			out.value(bool.booleanValue());
		} else {
			out.value(value.toString());
		}
	}
}
