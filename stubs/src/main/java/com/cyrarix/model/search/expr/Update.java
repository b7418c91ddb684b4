/*
 * Stand-in for the host framework's TL-Script node that sets an attribute named in the script.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * {@code $x.set(`m:T#attr`, value)}: sets the attribute and gives the object.
 */
public class Update extends SearchExpression {

	private final SearchExpression _self;

	private final SearchExpression _part;

	private final SearchExpression _value;

	Update(SearchExpression self, SearchExpression part, SearchExpression value) {
		_self = self;
		_part = part;
		_value = value;
	}

	/** The object to change. */
	public SearchExpression getSelf() {
		return _self;
	}

	/** The new value. */
	public SearchExpression getValue() {
		return _value;
	}

	@Override
	public List<SearchExpression> children() {
		return List.of(_self, _part, _value);
	}

	@Override
	public Object eval(Env env) {
		Object self = _self.eval(env);
		ModelAccess.set(self, _part.eval(env), _value.eval(env));
		return self;
	}
}
