/*
 * Stand-in for the host framework's configuration format of TL-Script values: parses a script
 * text and prints a parsed script back.
 */
package com.cyrarix.model.search.expr.config;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.model.search.expr.config.dom.Expr;

/**
 * Reads and writes {@link Expr} values of configurations.
 */
public class ExprFormat {

	/** Singleton instance. */
	public static final ExprFormat INSTANCE = new ExprFormat();

	private ExprFormat() {
	}

	/**
	 * Parses the script text of a configuration property.
	 *
	 * @throws ConfigurationException With the position and reason of a syntax error.
	 */
	public Expr getValue(String property, CharSequence text) throws ConfigurationException {
		try {
			return ExprParser.parse(text.toString());
		} catch (IllegalArgumentException ex) {
			throw new ConfigurationException("Invalid TL-Script in '" + property + "': " + ex.getMessage(), ex);
		}
	}

	/** The script text of the value, which parses to the same expression again. */
	public String getSpecification(Expr value) {
		return value.toString();
	}
}
