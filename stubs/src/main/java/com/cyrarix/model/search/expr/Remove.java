/*
 * Stand-in for the host framework's TL-Script function that removes from a multiple attribute.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code $x.remove(`m:T#attr`, $v)}: removes one element, gives the object.
 */
public class Remove extends GenericMethod {

	Remove(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		Object self = arg(0, env);
		ModelAccess.remove(self, arg(1, env), arg(2, env));
		return self;
	}
}
