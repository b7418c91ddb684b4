/*
 * Stand-in for the host framework's compiled TL-Script query, ready to run.
 */
package com.cyrarix.model.search.expr.query;

import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.search.expr.config.dom.Expr;

/**
 * Runs a compiled script. With arguments, the script is a function, and the arguments bind its
 * leading lambda parameters: {@code execute(x)} for {@code s -> ...}, {@code execute(x, y)} for
 * {@code a -> b -> ...}.
 */
public class QueryExecutor {

	private final SearchExpression _search;

	private volatile boolean _security = true;

	private QueryExecutor(SearchExpression search) {
		_search = search;
	}

	/**
	 * Compiles the parsed script.
	 *
	 * @throws SearchExpression.ScriptError For an unknown function or a wrong named argument.
	 */
	public static QueryExecutor compile(Expr expr) {
		return new QueryExecutor(SearchExpression.compile(expr));
	}

	/**
	 * Lets {@code all} and {@code filterSecurity} give every object, not only those the current
	 * person may read.
	 */
	public void disableSecurity() {
		_security = false;
	}

	/** The compiled expression. */
	public SearchExpression getSearch() {
		return _search;
	}

	/**
	 * Runs the script with the given arguments.
	 *
	 * @throws RuntimeException With a readable message if the evaluation fails.
	 */
	public Object execute(Object... args) {
		return _search.execute(new SearchExpression.Env(_security), args);
	}
}
