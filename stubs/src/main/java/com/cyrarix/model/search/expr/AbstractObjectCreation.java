/*
 * Stand-in for the host framework's TL-Script node that creates an object.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code new(`m:T`)} or {@code new(type: `m:T`, context: $parent)}: a new object of a class.
 */
public abstract class AbstractObjectCreation extends GenericMethod {

	AbstractObjectCreation(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		return ModelAccess.create(arg(0, env), optArg(1, env));
	}
}
