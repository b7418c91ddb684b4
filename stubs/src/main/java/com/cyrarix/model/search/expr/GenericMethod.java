/*
 * Stand-in for the host framework's TL-Script function call node.
 */
package com.cyrarix.model.search.expr;

import java.util.List;

/**
 * A call of a named function; the receiver of a method call is its first argument.
 */
public abstract class GenericMethod extends SearchExpression {

	private final String _name;

	private final List<SearchExpression> _args;

	protected GenericMethod(String name, List<SearchExpression> args) {
		_name = name;
		_args = args;
	}

	/** The function name as written in the script. */
	public String getName() {
		return _name;
	}

	/** Whether the call changes nothing outside its result. */
	public boolean isSideEffectFree() {
		return true;
	}

	@Override
	public List<SearchExpression> children() {
		return _args;
	}

	/** The number of arguments. */
	protected int argCount() {
		return _args.size();
	}

	/** Evaluates the argument with the given index. */
	protected Object arg(int index, Env env) {
		if (index >= _args.size()) {
			throw new ScriptError("The function '" + _name + "' needs at least " + (index + 1) + " arguments.");
		}
		return _args.get(index).eval(env);
	}

	/** Evaluates the argument with the given index, or gives {@code null} if it is not there. */
	protected Object optArg(int index, Env env) {
		return index < _args.size() ? _args.get(index).eval(env) : null;
	}
}
