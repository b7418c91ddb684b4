/*
 * Stand-in for the host framework's TL-Script function that turns a date into a calendar in the
 * user's time zone.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code $d.toUserCalendar()}: the calendar of a date, in the time zone of this process.
 */
public class ToUserCalendar extends GenericMethod {

	ToUserCalendar(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		Object value = arg(0, env);
		return value == null ? null : Values.calendar(value);
	}
}
