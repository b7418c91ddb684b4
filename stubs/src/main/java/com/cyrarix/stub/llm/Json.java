/*
 * Part of the language-model stand-in server (see LlmServer): JSON as maps, lists, strings, numbers,
 * booleans and null, read and written with Gson.
 */
package com.cyrarix.stub.llm;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

/**
 * Reads and writes JSON as maps, lists and plain values.
 */
final class Json {

	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
		.disableHtmlEscaping().serializeNulls().create();

	private Json() {
		// Static helpers.
	}

	/**
	 * Parses JSON text.
	 *
	 * @throws IllegalArgumentException
	 *         When the text is no JSON.
	 */
	static Object parse(String text) {
		try {
			return GSON.fromJson(text, Object.class);
		} catch (JsonParseException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * The member of a map, or {@code null}.
	 */
	static Object get(Object json, String key) {
		return json instanceof Map<?, ?> map ? map.get(key) : null;
	}

	/**
	 * The elements of a list, or an empty list.
	 */
	static List<?> list(Object json) {
		return json instanceof List<?> list ? list : List.of();
	}

	/**
	 * A string member, or {@code null}.
	 */
	static String string(Object json, String key) {
		return get(json, key) instanceof String value ? value : null;
	}

	/**
	 * Writes the value as JSON text.
	 */
	static String write(Object value) {
		return GSON.toJson(value);
	}
}
