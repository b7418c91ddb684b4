/*
 * Stand-in part of the host framework's TL-Script: the access to the model and the knowledge base.
 */
package com.cyrarix.model.search.expr;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.search.expr.SearchExpression.ScriptError;

import java.util.List;

/**
 * Reads and writes model objects for the script functions.
 */
final class ModelAccess {

	private ModelAccess() {
	}

	static Object resolve(String name) {
		throw unavailable();
	}

	static Object get(Object self, Object part) {
		throw unavailable();
	}

	static void set(Object self, Object part, Object value) {
		throw unavailable();
	}

	static void add(Object self, Object part, Object value) {
		throw unavailable();
	}

	static void remove(Object self, Object part, Object value) {
		throw unavailable();
	}

	static void delete(Object object) {
		throw unavailable();
	}

	static Object create(Object type, Object context) {
		throw unavailable();
	}

	static List<Object> all(Object type, boolean security) {
		throw unavailable();
	}

	static List<Object> readable(List<Object> objects) {
		throw unavailable();
	}

	static Object byId(Object id, boolean security) {
		throw unavailable();
	}

	static Object currentUser() {
		throw unavailable();
	}

	static Object referers(Object self, Object reference) {
		throw unavailable();
	}

	static boolean instanceOf(Object self, Object type) {
		throw unavailable();
	}

	static String label(TLObject object) {
		return String.valueOf(object);
	}

	static Object i18n(List<String> languages, List<String> texts) {
		throw unavailable();
	}

	private static ScriptError unavailable() {
		return new ScriptError("The model is not available.");
	}
}
