/*
 * Stand-in for the host framework's compiled TL-Script expression: a tree of nodes that
 * evaluates itself over the model and the knowledge base.
 */
package com.cyrarix.model.search.expr;

import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.search.expr.visit.DefaultDescendingVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A compiled TL-Script expression.
 */
public abstract class SearchExpression {

	/**
	 * Evaluates this expression in the given variable scope.
	 */
	public abstract Object eval(Env env);

	/**
	 * The sub-expressions that a {@link DefaultDescendingVisitor} descends into.
	 */
	public List<SearchExpression> children() {
		return List.of();
	}

	/**
	 * Lets the visitor compute a result over this expression and its sub-expressions.
	 */
	public <R, A> R visit(DefaultDescendingVisitor<R, A> visitor, A arg) {
		return visitor.descend(this, arg);
	}

	/**
	 * Evaluates this expression and applies its value, a function, to the given arguments: they
	 * bind the leading lambda parameters one after another.
	 */
	public Object execute(Env env, Object... args) {
		Object result = eval(env);
		return args.length == 0 ? result : Values.apply(result, args);
	}

	/**
	 * Compiles a parsed script.
	 *
	 * @throws IllegalArgumentException For an unknown function.
	 */
	public static SearchExpression compile(Expr expr) {
		return ScriptCompiler.compile(expr);
	}

	/**
	 * The text form of a script value: an object by its label, a number without a trailing
	 * {@code .0}, a collection as {@code [a, b]}.
	 */
	public static String asString(Object value) {
		return Values.asString(value);
	}

	/**
	 * The variables of an evaluation, with the switch for security checks.
	 */
	public static final class Env {

		private final Env _parent;

		private final Map<String, Object> _vars = new HashMap<>();

		private final boolean _security;

		/**
		 * A new top-level scope.
		 *
		 * @param security Whether {@code all} and {@code filterSecurity} check the current
		 *        person's read rights.
		 */
		public Env(boolean security) {
			_parent = null;
			_security = security;
		}

		private Env(Env parent) {
			_parent = parent;
			_security = parent._security;
		}

		/** A nested scope whose bindings hide those of this one. */
		public Env nested() {
			return new Env(this);
		}

		/** Binds a variable in this scope. */
		public Env bind(String name, Object value) {
			_vars.put(name, value);
			return this;
		}

		/** The value of a variable. */
		public Object lookup(String name) {
			for (Env env = this; env != null; env = env._parent) {
				if (env._vars.containsKey(name)) {
					return env._vars.get(name);
				}
			}
			throw new ScriptError("Unknown variable '$" + name + "'.");
		}

		/** Whether read rights are checked. */
		public boolean isSecurity() {
			return _security;
		}
	}

	/**
	 * An error of a script evaluation, with a message for the reader.
	 */
	public static class ScriptError extends RuntimeException {

		public ScriptError(String message) {
			super(message);
		}

		public ScriptError(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
