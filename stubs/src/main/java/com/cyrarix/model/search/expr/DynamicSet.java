/*
 * Stand-in for the host framework's TL-Script node that sets an attribute computed at run time.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code set(object, part, value)} where the part is not written literally.
 */
public class DynamicSet extends GenericMethod {

	DynamicSet(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		Object self = arg(0, env);
		ModelAccess.set(self, arg(1, env), arg(2, env));
		return self;
	}
}
