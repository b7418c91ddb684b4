/*
 * Stand-in for the host framework's TL-Script function that copies objects. No script form that
 * the project uses calls it; the class is here for the project's side-effect check.
 */
package com.cyrarix.model.search.expr.config.operations;

import com.cyrarix.model.search.expr.GenericMethod;
import com.cyrarix.model.search.expr.SearchExpression;

import java.util.List;

/**
 * The copy of an object graph.
 */
public abstract class Copy extends GenericMethod {

	protected Copy(String name, List<SearchExpression> args) {
		super(name, args);
	}
}
