/*
 * Part of the language-model stand-in server (see LlmServer): a small JSON reader and writer over
 * maps, lists, strings, numbers, booleans and null.
 */
package com.cyrarix.stub.llm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes JSON as maps, lists and plain values.
 */
final class Json {

	private final String _text;

	private int _pos;

	private Json(String text) {
		_text = text;
	}

	/**
	 * Parses JSON text.
	 */
	static Object parse(String text) {
		Json json = new Json(text);
		Object result = json.value();
		json.space();
		if (json._pos != text.length()) {
			throw json.error("end of input");
		}
		return result;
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
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value) {
		if (value instanceof Map<?, ?> map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				out.append(first ? "" : ",");
				first = false;
				quote(out, String.valueOf(entry.getKey()));
				out.append(':');
				write(out, entry.getValue());
			}
			out.append('}');
		} else if (value instanceof List<?> list) {
			out.append('[');
			for (int i = 0; i < list.size(); i++) {
				out.append(i == 0 ? "" : ",");
				write(out, list.get(i));
			}
			out.append(']');
		} else if (value instanceof String string) {
			quote(out, string);
		} else if (value instanceof Double number && number == Math.rint(number) && !number.isInfinite()) {
			out.append(number.longValue());
		} else {
			out.append(value);
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (char c : text.toCharArray()) {
			switch (c) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				default -> {
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
			}
		}
		out.append('"');
	}

	private Object value() {
		space();
		if (_pos >= _text.length()) {
			throw error("a value");
		}
		char c = _text.charAt(_pos);
		switch (c) {
			case '{': {
				_pos++;
				Map<String, Object> map = new LinkedHashMap<>();
				space();
				if (peek('}')) {
					return map;
				}
				do {
					space();
					String key = string();
					space();
					expect(':');
					map.put(key, value());
					space();
				} while (peek(','));
				expect('}');
				return map;
			}
			case '[': {
				_pos++;
				List<Object> list = new ArrayList<>();
				space();
				if (peek(']')) {
					return list;
				}
				do {
					list.add(value());
					space();
				} while (peek(','));
				expect(']');
				return list;
			}
			case '"':
				return string();
			default:
				for (String word : new String[] { "true", "false", "null" }) {
					if (_text.startsWith(word, _pos)) {
						_pos += word.length();
						return word.equals("null") ? null : Boolean.valueOf(word);
					}
				}
				int start = _pos;
				while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0) {
					_pos++;
				}
				if (start == _pos) {
					throw error("a value");
				}
				return Double.valueOf(_text.substring(start, _pos));
		}
	}

	private String string() {
		expect('"');
		StringBuilder result = new StringBuilder();
		while (true) {
			if (_pos >= _text.length()) {
				throw error("'\"'");
			}
			char c = _text.charAt(_pos++);
			if (c == '"') {
				return result.toString();
			}
			if (c != '\\') {
				result.append(c);
				continue;
			}
			char escaped = _text.charAt(_pos++);
			switch (escaped) {
				case 'n' -> result.append('\n');
				case 'r' -> result.append('\r');
				case 't' -> result.append('\t');
				case 'b' -> result.append('\b');
				case 'f' -> result.append('\f');
				case 'u' -> {
					result.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
					_pos += 4;
				}
				default -> result.append(escaped);
			}
		}
	}

	private void space() {
		while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
			_pos++;
		}
	}

	private boolean peek(char c) {
		if (_pos < _text.length() && _text.charAt(_pos) == c) {
			_pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("'" + c + "'");
		}
	}

	private IllegalArgumentException error(String expected) {
		return new IllegalArgumentException("Invalid JSON: expected " + expected + " at " + _pos + ".");
	}
}
