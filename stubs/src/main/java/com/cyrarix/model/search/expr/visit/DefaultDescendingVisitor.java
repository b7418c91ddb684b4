/*
 * Stand-in for the host framework's TL-Script visitor that descends into every sub-expression
 * and composes the results.
 */
package com.cyrarix.model.search.expr.visit;

import com.cyrarix.model.search.expr.GenericMethod;
import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.search.expr.Update;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes a result over an expression tree: calls and updates have their own hooks, all other
 * nodes combine the results of their sub-expressions, and a leaf gives {@link #none()}.
 *
 * @param <R> The result type.
 * @param <A> The argument type.
 */
public abstract class DefaultDescendingVisitor<R, A> {

	/**
	 * Visits the expression and its sub-expressions.
	 */
	public R descend(SearchExpression expr, A arg) {
		if (expr instanceof Update update) {
			return composeUpdate(update, arg, update.getSelf().visit(this, arg), update.getValue().visit(this, arg));
		}
		List<R> results = new ArrayList<>();
		for (SearchExpression child : expr.children()) {
			results.add(child.visit(this, arg));
		}
		if (expr instanceof GenericMethod method) {
			return composeGenericMethod(method, arg, results);
		}
		return combine(results);
	}

	/** The result of a call from the results of its arguments. */
	protected R composeGenericMethod(GenericMethod expr, A arg, List<R> argumentsResult) {
		return combine(argumentsResult);
	}

	/** The result of an update from the results of the updated object and the new value. */
	protected R composeUpdate(Update expr, A arg, R selfResult, R valueResult) {
		return combine(selfResult, valueResult);
	}

	/** Combines two results. */
	protected abstract R combine(R result1, R result2);

	/** Combines the results of several sub-expressions, {@link #none()} for none. */
	protected R combine(List<R> results) {
		R result = none();
		for (R next : results) {
			result = combine(result, next);
		}
		return result;
	}

	/** The result for an expression without sub-expressions. */
	protected R none() {
		return null;
	}
}
