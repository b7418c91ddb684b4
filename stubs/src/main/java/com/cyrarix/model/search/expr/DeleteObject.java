/*
 * Stand-in for the host framework's TL-Script function that deletes objects.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code $x.delete()}: deletes the object, or each object of a collection.
 */
public class DeleteObject extends GenericMethod {

	DeleteObject(String name, List<SearchExpression> args) {
		super(name, args);
	}

	@Override
	public boolean isSideEffectFree() {
		return false;
	}

	@Override
	public Object eval(Env env) {
		for (Object object : Values.asList(arg(0, env))) {
			ModelAccess.delete(object);
		}
		return null;
	}
}
