/*
 * Stand-in for the host framework's TL-Script function that turns a date into a calendar in the
 * system time zone. No script form that the project uses calls it; the class is here for the
 * project's side-effect check.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * The conversion of a date into a calendar of the system time zone.
 */
public abstract class ToSystemCalendar extends GenericMethod {

	protected ToSystemCalendar(String name, List<SearchExpression> args) {
		super(name, args);
	}
}
