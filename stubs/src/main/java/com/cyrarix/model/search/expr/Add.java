/*
 * Stand-in for the host framework's TL-Script function that adds to a multiple attribute.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code $x.add(`m:T#attr`, $v)}: adds one element, gives the object.
 */
public class Add extends GenericMethod {

	Add(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		Object self = arg(0, env);
		ModelAccess.add(self, arg(1, env), arg(2, env));
		return self;
	}
}
