/*
 * Stand-in part of the host framework's TL-Script: the conversions and comparisons of script
 * values.
 */
package com.cyrarix.model.search.expr;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.search.expr.SearchExpression.ScriptError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers over script values.
 */
final class Values {

	private Values() {
	}

	/** The value as a list: {@code null} is empty, a single value a list of one. */
	static List<Object> asList(Object value) {
		if (value == null) {
			return new ArrayList<>();
		}
		if (value instanceof Collection<?> many) {
			return new ArrayList<>(many);
		}
		List<Object> one = new ArrayList<>();
		one.add(value);
		return one;
	}

	/** Whether the value counts as true in a condition. */
	static boolean truthy(Object value) {
		if (value instanceof Boolean flag) {
			return flag;
		}
		if (value instanceof Collection<?> many) {
			return !many.isEmpty();
		}
		if (value instanceof CharSequence text) {
			return text.length() > 0;
		}
		return value != null;
	}

	/** Script equality: numbers by value, all else by {@link Objects#equals}. */
	static boolean same(Object a, Object b) {
		if (a instanceof Number x && b instanceof Number y) {
			return x.doubleValue() == y.doubleValue();
		}
		return Objects.equals(a, b);
	}

	/** Orders numbers, dates, texts and other comparable values; {@code null} comes last. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		if (a instanceof Number x && b instanceof Number y) {
			return Double.compare(x.doubleValue(), y.doubleValue());
		}
		if (a instanceof Calendar || b instanceof Calendar) {
			return date(a).compareTo(date(b));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		if (a instanceof TLObject || b instanceof TLObject) {
			return asString(a).compareTo(asString(b));
		}
		throw new ScriptError("Cannot compare " + asString(a) + " with " + asString(b) + ".");
	}

	/** The value as a number. */
	static Number number(Object value) {
		if (value instanceof Number number) {
			return number;
		}
		throw new ScriptError("Not a number: " + asString(value) + ".");
	}

	/** Whether the number has no fraction part by its type. */
	static boolean integral(Number value) {
		return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
	}

	/** The date of a date or calendar value. */
	static Date date(Object value) {
		if (value instanceof Calendar calendar) {
			return calendar.getTime();
		}
		if (value instanceof Date date) {
			return date;
		}
		throw new ScriptError("Not a date: " + asString(value) + ".");
	}

	/** A new calendar for a date or calendar value. */
	static Calendar calendar(Object value) {
		Calendar result = Calendar.getInstance();
		result.setTime(date(value));
		return result;
	}

	/** Applies a function value to arguments, one lambda parameter after another. */
	static Object apply(Object function, Object... args) {
		Object result = function;
		for (Object arg : args) {
			if (!(result instanceof Nodes.Closure closure)) {
				throw new ScriptError("Not a function: " + asString(result) + ".");
			}
			result = closure.apply(arg);
		}
		return result;
	}

	/** The text form of a value. */
	static String asString(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d);
			}
			return value.toString();
		}
		if (value instanceof TLObject object) {
			return ModelAccess.label(object);
		}
		if (value instanceof Calendar calendar) {
			return asString(calendar.getTime());
		}
		if (value instanceof Date date) {
			return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
		}
		if (value instanceof Collection<?> many) {
			List<String> texts = new ArrayList<>();
			for (Object element : many) {
				texts.add(asString(element));
			}
			return texts.toString();
		}
		if (value instanceof Map<?, ?> map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (out.length() > 1) {
					out.append(", ");
				}
				out.append(asString(entry.getKey())).append(": ").append(asString(entry.getValue()));
			}
			return out.append('}').toString();
		}
		return value.toString();
	}
}
