/*
 * Stand-in for the host framework's TL-Script function that aborts an evaluation.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code throw('message')}: fails the evaluation with the message.
 */
public class Throw extends GenericMethod {

	Throw(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		throw new ScriptError(Values.asString(optArg(0, env)));
	}
}
