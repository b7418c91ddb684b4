/*
 * Stand-in part of the host framework's TL-Script: the nodes that are not function calls.
 */
package com.cyrarix.model.search.expr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Literals, variables, functions, blocks and dictionaries.
 */
final class Nodes {

	private Nodes() {
	}

	/** A constant. */
	static final class Literal extends SearchExpression {

		private final Object _value;

		Literal(Object value) {
			_value = value;
		}

		@Override
		public Object eval(Env env) {
			return _value;
		}
	}

	/** A model reference, resolved when it is evaluated. */
	static final class ModelRef extends SearchExpression {

		private final String _name;

		ModelRef(String name) {
			_name = name;
		}

		@Override
		public Object eval(Env env) {
			return ModelAccess.resolve(_name);
		}
	}

	/** A variable. */
	static final class Var extends SearchExpression {

		private final String _name;

		Var(String name) {
			_name = name;
		}

		@Override
		public Object eval(Env env) {
			return env.lookup(_name);
		}
	}

	/** A function of one parameter; its value is a {@link Closure}. */
	static final class Lambda extends SearchExpression {

		private final String _param;

		private final SearchExpression _body;

		Lambda(String param, SearchExpression body) {
			_param = param;
			_body = body;
		}

		@Override
		public List<SearchExpression> children() {
			return List.of(_body);
		}

		@Override
		public Object eval(Env env) {
			return new Closure(this, env);
		}
	}

	/** A function value: a lambda with the scope it was created in. */
	static final class Closure {

		private final Lambda _lambda;

		private final SearchExpression.Env _env;

		Closure(Lambda lambda, SearchExpression.Env env) {
			_lambda = lambda;
			_env = env;
		}

		Object apply(Object arg) {
			return _lambda._body.eval(_env.nested().bind(_lambda._param, arg));
		}

		@Override
		public String toString() {
			return "function of $" + _lambda._param;
		}
	}

	/** Statements in a nested scope; the value is that of the last one. */
	static final class Block extends SearchExpression {

		private final List<SearchExpression> _statements;

		Block(List<SearchExpression> statements) {
			_statements = statements;
		}

		@Override
		public List<SearchExpression> children() {
			return _statements;
		}

		@Override
		public Object eval(Env env) {
			Env scope = env.nested();
			Object result = null;
			for (SearchExpression statement : _statements) {
				result = statement.eval(scope);
			}
			return result;
		}
	}

	/** Binds a variable of the enclosing block. */
	static final class Assign extends SearchExpression {

		private final String _name;

		private final SearchExpression _value;

		Assign(String name, SearchExpression value) {
			_name = name;
			_value = value;
		}

		@Override
		public List<SearchExpression> children() {
			return List.of(_value);
		}

		@Override
		public Object eval(Env env) {
			Object value = _value.eval(env);
			env.bind(_name, value);
			return value;
		}
	}

	/** A dictionary; keys and values alternate in the children. */
	static final class Dict extends SearchExpression {

		private final List<SearchExpression> _entries;

		Dict(List<SearchExpression> entries) {
			_entries = entries;
		}

		@Override
		public List<SearchExpression> children() {
			return _entries;
		}

		@Override
		public Object eval(Env env) {
			Map<Object, Object> result = new LinkedHashMap<>();
			for (int i = 0; i < _entries.size(); i += 2) {
				result.put(_entries.get(i).eval(env), _entries.get(i + 1).eval(env));
			}
			return result;
		}
	}

	/** A text in several languages. */
	static final class I18N extends SearchExpression {

		private final List<String> _texts;

		private final List<String> _languages;

		I18N(List<String> texts, List<String> languages) {
			_texts = new ArrayList<>(texts);
			_languages = new ArrayList<>(languages);
		}

		@Override
		public Object eval(Env env) {
			return ModelAccess.i18n(_languages, _texts);
		}
	}
}
