package com.cyrarix.tl.ai.core.tools.web;

import java.util.Locale;

/**
 * Recency filter for {@code WebSearch}: how far back search results may reach.
 */
public enum Freshness {

	/** Only results from the past day. */
	DAY,

	/** Only results from the past week. */
	WEEK,

	/** Only results from the past month. */
	MONTH,

	/** Only results from the past year. */
	YEAR;

	/**
	 * The lower-case spelling of this band, such as {@code "day"}.
	 */
	public String externalName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The band the given name denotes, ignoring case and surrounding white space, or
	 * {@code null} for anything that is not one of the four.
	 */
	public static Freshness of(String name) {
		for (Freshness value : values()) {
			// A null name throws NullPointerException from strip.
			if (value.externalName().equalsIgnoreCase(name.strip())) {
				return value;
			}
		}
		return null;
	}
}
