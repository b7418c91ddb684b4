/*
 * Stand-in part of the host framework's TL-Script: the functions and operators without side
 * effects.
 */
package com.cyrarix.model.search.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A call of a built-in function or an operator. Arguments are evaluated as each function needs
 * them, so that {@code &&}, {@code ||} and {@code if} skip what they do not need.
 */
final class Builtin extends GenericMethod {

	/** The names of the functions and operators of this class. */
	static final Set<String> NAMES = Set.of("||", "or", "&&", "and", "==", "!=", "<", "<=", ">", ">=", "+", "-", "*",
		"/", "%", "!", "negate", "all", "filterSecurity", "objectResolveKey", "currentUser", "get", "referers",
		"instanceOf", "filter", "map", "foreach", "size", "isEmpty", "firstElement", "singleElement", "toSet",
		"union", "sum", "max", "min", "average", "sort", "comparator", "desc", "groupBy", "if", "ifElse",
		"isStringEqual", "stringContains", "toLowerCase", "toString", "today", "date", "year", "month", "day",
		"withDayAdded", "withMonthAdded", "withYearAdded", "toDate", "dateFormat", "format", "round");

	Builtin(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public Object eval(Env env) {
		switch (getName()) {
			case "||":
			case "or":
				return Values.truthy(arg(0, env)) || Values.truthy(arg(1, env));
			case "&&":
			case "and":
				return Values.truthy(arg(0, env)) && Values.truthy(arg(1, env));
			case "!":
				return !Values.truthy(arg(0, env));
			case "==":
				return Values.same(arg(0, env), arg(1, env));
			case "!=":
				return !Values.same(arg(0, env), arg(1, env));
			case "<":
				return Values.compare(arg(0, env), arg(1, env)) < 0;
			case "<=":
				return Values.compare(arg(0, env), arg(1, env)) <= 0;
			case ">":
				return Values.compare(arg(0, env), arg(1, env)) > 0;
			case ">=":
				return Values.compare(arg(0, env), arg(1, env)) >= 0;
			case "+":
			case "-":
			case "*":
			case "/":
			case "%":
				return arithmetic(arg(0, env), arg(1, env));
			case "negate":
				return arithmetic(0L, arg(0, env));
			case "if":
			case "ifElse":
				return Values.truthy(arg(0, env)) ? arg(1, env) : optArg(2, env);
			case "all":
				return ModelAccess.all(arg(0, env), env.isSecurity());
			case "filterSecurity":
				return env.isSecurity() ? ModelAccess.readable(Values.asList(arg(0, env))) : Values.asList(arg(0, env));
			case "objectResolveKey":
				return ModelAccess.byId(arg(0, env), env.isSecurity());
			case "currentUser":
				return ModelAccess.currentUser();
			case "get":
				return get(arg(0, env), arg(1, env));
			case "referers":
				return ModelAccess.referers(arg(0, env), arg(1, env));
			case "instanceOf":
				return ModelAccess.instanceOf(arg(0, env), arg(1, env));
			default:
				return collections(env);
		}
	}

	private Object collections(Env env) {
		switch (getName()) {
			case "filter": {
				List<Object> result = new ArrayList<>();
				Object test = arg(1, env);
				for (Object element : Values.asList(arg(0, env))) {
					if (Values.truthy(Values.apply(test, element))) {
						result.add(element);
					}
				}
				return result;
			}
			case "map": {
				List<Object> result = new ArrayList<>();
				Object function = arg(1, env);
				for (Object element : Values.asList(arg(0, env))) {
					result.add(Values.apply(function, element));
				}
				return result;
			}
			case "foreach": {
				Object function = arg(1, env);
				for (Object element : Values.asList(arg(0, env))) {
					Values.apply(function, element);
				}
				return null;
			}
			case "size":
				return (long) Values.asList(arg(0, env)).size();
			case "isEmpty":
				return Values.asList(arg(0, env)).isEmpty();
			case "firstElement": {
				List<Object> all = Values.asList(arg(0, env));
				return all.isEmpty() ? null : all.get(0);
			}
			case "singleElement": {
				Object value = arg(0, env);
				if (!(value instanceof Collection<?> many)) {
					return value;
				}
				if (many.size() != 1) {
					throw new ScriptError("singleElement() needs exactly one element, not " + many.size() + ".");
				}
				return many.iterator().next();
			}
			case "toSet":
				return new LinkedHashSet<>(Values.asList(arg(0, env)));
			case "union": {
				Set<Object> result = new LinkedHashSet<>(Values.asList(arg(0, env)));
				result.addAll(Values.asList(arg(1, env)));
				return result;
			}
			case "sum":
			case "max":
			case "min":
			case "average":
				return aggregate(Values.asList(arg(0, env)));
			case "comparator": {
				Object key = arg(0, env);
				return (Comparator<Object>) (a, b) -> Values.compare(Values.apply(key, a), Values.apply(key, b));
			}
			case "desc":
				return comparator(arg(0, env)).reversed();
			case "sort": {
				List<Object> result = Values.asList(arg(0, env));
				result.sort(argCount() > 1 ? comparator(arg(1, env)) : Values::compare);
				return result;
			}
			case "groupBy":
				return groupBy(Values.asList(arg(0, env)), arg(1, env), optArg(2, env));
			default:
				return texts(env);
		}
	}

	private Object texts(Env env) {
		switch (getName()) {
			case "isStringEqual":
				return Values.same(text(arg(0, env)), text(arg(1, env)));
			case "stringContains": {
				String text = text(arg(0, env));
				return text != null && text.contains(String.valueOf(text(arg(1, env))));
			}
			case "toLowerCase": {
				String text = text(arg(0, env));
				return text == null ? null : text.toLowerCase(Locale.ROOT);
			}
			case "toString": {
				StringBuilder result = new StringBuilder();
				for (int i = 0; i < argCount(); i++) {
					result.append(Values.asString(arg(i, env)));
				}
				return result.toString();
			}
			case "round": {
				Object digits = optArg(1, env);
				return new BigDecimal(Values.number(arg(0, env)).toString())
					.setScale(digits == null ? 0 : Values.number(digits).intValue(), RoundingMode.HALF_UP)
					.doubleValue();
			}
			default:
				return dates(env);
		}
	}

	private Object dates(Env env) {
		switch (getName()) {
			case "today": {
				Calendar today = Calendar.getInstance();
				today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				today.set(Calendar.MILLISECOND, 0);
				return today.getTime();
			}
			case "date": {
				Calendar date = Calendar.getInstance();
				date.clear();
				date.set(intArg(0, env), intArg(1, env), intArg(2, env));
				return date.getTime();
			}
			case "year":
				return (long) Values.calendar(arg(0, env)).get(Calendar.YEAR);
			case "month":
				return (long) Values.calendar(arg(0, env)).get(Calendar.MONTH);
			case "day":
				return (long) Values.calendar(arg(0, env)).get(Calendar.DAY_OF_MONTH);
			case "withDayAdded":
				return added(Calendar.DAY_OF_MONTH, env);
			case "withMonthAdded":
				return added(Calendar.MONTH, env);
			case "withYearAdded":
				return added(Calendar.YEAR, env);
			case "toDate":
				return Values.date(arg(0, env));
			case "dateFormat":
				return new SimpleDateFormat(text(arg(0, env)));
			case "format": {
				Object format = arg(0, env);
				Object value = arg(1, env);
				if (!(format instanceof DateFormat dateFormat)) {
					throw new ScriptError("format() needs a format such as dateFormat(\"yyyy-MM\").");
				}
				return value == null ? null : dateFormat.format(Values.date(value));
			}
			default:
				throw new ScriptError("Unknown function '" + getName() + "'.");
		}
	}

	private Object get(Object self, Object part) {
		if (self instanceof Collection<?> many) {
			List<Object> result = new ArrayList<>();
			for (Object element : many) {
				Object value = ModelAccess.get(element, part);
				if (value instanceof Collection<?> values) {
					result.addAll(values);
				} else if (value != null) {
					result.add(value);
				}
			}
			return result;
		}
		return self == null ? null : ModelAccess.get(self, part);
	}

	private Object arithmetic(Object left, Object right) {
		if ("+".equals(getName()) && (left instanceof CharSequence || right instanceof CharSequence)) {
			return Values.asString(left) + Values.asString(right);
		}
		Number a = Values.number(left);
		Number b = Values.number(right);
		String op = getName().equals("negate") ? "-" : getName();
		if (Values.integral(a) && Values.integral(b) && !op.equals("/")) {
			long x = a.longValue();
			long y = b.longValue();
			switch (op) {
				case "+":
					return x + y;
				case "-":
					return x - y;
				case "*":
					return x * y;
				default:
					return x % y;
			}
		}
		double x = a.doubleValue();
		double y = b.doubleValue();
		switch (op) {
			case "+":
				return x + y;
			case "-":
				return x - y;
			case "*":
				return x * y;
			case "/":
				return x / y;
			default:
				return x % y;
		}
	}

	private Object aggregate(List<Object> values) {
		double sum = 0;
		Double max = null;
		Double min = null;
		int count = 0;
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			double d = Values.number(value).doubleValue();
			sum += d;
			max = max == null ? d : Math.max(max, d);
			min = min == null ? d : Math.min(min, d);
			count++;
		}
		switch (getName()) {
			case "sum":
				return sum;
			case "max":
				return max;
			case "min":
				return min;
			default:
				return count == 0 ? null : sum / count;
		}
	}

	private static Map<Object, Object> groupBy(List<Object> elements, Object key, Object groupFunction) {
		Map<Object, List<Object>> groups = new LinkedHashMap<>();
		for (Object element : elements) {
			groups.computeIfAbsent(Values.apply(key, element), k -> new ArrayList<>()).add(element);
		}
		Map<Object, Object> result = new LinkedHashMap<>();
		for (Map.Entry<Object, List<Object>> group : groups.entrySet()) {
			result.put(group.getKey(),
				groupFunction == null ? group.getValue() : Values.apply(groupFunction, group.getValue()));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Comparator<Object> comparator(Object value) {
		if (value instanceof Comparator<?> comparator) {
			return (Comparator<Object>) comparator;
		}
		throw new ScriptError("Not a comparator: " + Values.asString(value)
			+ ". Make one with (x -> $x.get(`m:T#attr`)).comparator().");
	}

	private Calendar added(int field, Env env) {
		Calendar result = Values.calendar(arg(0, env));
		result.add(field, intArg(1, env));
		return result;
	}

	private int intArg(int index, Env env) {
		return Values.number(arg(index, env)).intValue();
	}

	private static String text(Object value) {
		return value == null ? null : Values.asString(value);
	}
}
