package com.cyrarix.tl.ai.tool.api.json;

import de.haumacher.msgbuf.io.StringR;
import de.haumacher.msgbuf.json.JsonReader;
import de.haumacher.msgbuf.json.JsonToken;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for generically parsing JSON data when no typed API class is available.
 *
 * @see #parseValue(String)
 */
public final class JsonTree {
	private JsonTree() {
		// Utility class.
	}

	/**
	 * Parses a JSON string into a generic Java value.
	 *
	 * <p>
	 * Mapping rules:
	 * </p>
	 * <ul>
	 *   <li>JSON object → {@link java.util.Map Map&lt;String, Object&gt;} (with {@link java.util.LinkedHashMap})</li>
	 *   <li>JSON array → {@link java.util.List List&lt;Object&gt;} (with {@link java.util.ArrayList})</li>
	 *   <li>JSON string → {@link String}</li>
	 *   <li>JSON number → {@link Integer}, {@link Long}, or {@link Double} as appropriate</li>
	 *   <li>JSON boolean → {@link Boolean}</li>
	 *   <li>JSON null → {@code null}</li>
	 * </ul>
	 *
	 * @param json JSON string (single top-level value or JSONL - only the first value is used).
	 * @return Parsed Java value.
	 * @throws IOException If the string is not valid JSON.
	 */
	public static Object parseValue(String json) throws IOException {
		// Only the first top-level value is read; any further input, such as later JSONL lines, is
		// left unread and dropped when the reader closes.
		try (JsonReader reader = new JsonReader(new StringR(json))) {
			return readValue(reader);
		}
	}

	/**
	 * Parses a JSON string as an object into a {@link Map}.
	 *
	 * <p>
	 * Reads the top-level value with {@link #readObject(JsonReader)}.
	 * </p>
	 *
	 * @param json JSON string whose top-level value must be an object.
	 * @return Parsed key-value pairs, values mapped according to the rules of {@link #parseValue(String)}.
	 * @throws IOException If the string is not valid JSON or the top-level value is not an object.
	 */
	public static Map<String, Object> parseObject(String json) throws IOException {
		try (JsonReader reader = new JsonReader(new StringR(json))) {
			return readObject(reader);
		}
	}

	/**
	 * Reads a single JSON value from the reader.
	 *
	 * <p>
	 * The value type is auto-detected from the next token. Objects become
	 * {@code Map<String, Object>}, arrays become {@code List<Object>}, and primitives become
	 * the corresponding Java types (see {@link #parseValue(String)} for the full mapping).
	 * </p>
	 *
	 * @param reader The reader positioned before a JSON value.
	 * @return The parsed value.
	 * @throws IOException If the input is malformed.
	 */
	public static Object readValue(JsonReader reader) throws IOException {
		switch (reader.peek()) {
		case STRING:
			return reader.nextString();
		case NUMBER: {
			// Every number is read as text, checked as a double and then narrowed: 2 and 2.0 both
			// give Integer 2, 3000000000 gives an exact Long, and 2.5 gives Double.
			String text = reader.nextString();
			double d = Double.parseDouble(text);
			// NaN fails the floor comparison and infinities are excluded here, so both stay
			// Double.
			if (d == Math.floor(d) && !Double.isInfinite(d)) {
				if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
					return Integer.valueOf((int) d);
				}
				try {
					return Long.valueOf(new BigDecimal(text).longValueExact());
				} catch (NumberFormatException | ArithmeticException ex) {
					// Whole numbers beyond the long range stay Double.
				}
			}
			return Double.valueOf(d);
		}
		case BOOLEAN:
			return Boolean.valueOf(reader.nextBoolean());
		case NULL:
			reader.nextNull();
			return null;
		case BEGIN_OBJECT:
			return readObject(reader);
		case BEGIN_ARRAY:
			return readArray(reader);
		// Any other token is skipped and yields null, the same result as a JSON null.
		default:
			reader.skipValue();
			return null;
		}
	}

	/**
	 * Reads a JSON object from the reader.
	 *
	 * @param reader The reader positioned at <code>{</code>.
	 * @return The parsed object with {@link LinkedHashMap} to preserve insertion order.
	 * @throws IOException If the input is malformed.
	 */
	public static Map<String, Object> readObject(JsonReader reader) throws IOException {
		Map<String, Object> result = new LinkedHashMap<>();
		// This fails unless the reader is at an object start, which is how parseObject rejects a
		// top-level value that is not an object.
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			Object value = readValue(reader);
			// With a duplicate key the later value replaces the earlier one, and the key keeps the
			// position of its first occurrence.
			result.put(name, value);
		}
		reader.endObject();
		return result;
	}

	/**
	 * Reads a JSON array from the reader.
	 *
	 * @param reader The reader positioned at <code>[</code>.
	 * @return The parsed list with {@link ArrayList}.
	 * @throws IOException If the input is malformed.
	 */
	public static List<Object> readArray(JsonReader reader) throws IOException {
		List<Object> result = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			result.add(readValue(reader));
		}
		reader.endArray();
		return result;
	}
}
