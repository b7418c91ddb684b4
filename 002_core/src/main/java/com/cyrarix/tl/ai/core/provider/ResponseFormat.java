package com.cyrarix.tl.ai.core.provider;

import java.util.Map;

/**
 * The required form of a model answer.
 */
public record ResponseFormat(Kind kind, String schemaName, boolean strict, Map<String, Object> schema) {

	/**
	 * The form of the answer.
	 */
	public enum Kind {
		/** Free text. */
		TEXT,
		/** Any JSON object. */
		JSON,
		/** JSON following {@link ResponseFormat#schema()}. */
		JSON_SCHEMA
	}

	/**
	 * An answer in JSON following the given schema.
	 */
	public static ResponseFormat jsonSchema(String name, Map<String, Object> schema, boolean strict) {
		return new ResponseFormat(Kind.JSON_SCHEMA, name, strict, schema);
	}
}
