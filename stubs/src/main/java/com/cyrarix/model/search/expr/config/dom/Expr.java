/*
 * Stand-in for the host framework's TL-Script syntax tree: what the parser of ExprFormat builds
 * from a script text, and what prints back to the same text.
 */
package com.cyrarix.model.search.expr.config.dom;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.model.search.expr.config.ExprFormat;

import java.util.List;

/**
 * A parsed TL-Script expression.
 */
public abstract class Expr {

	/**
	 * Parses a script text, so that the typed configuration reads {@link Expr} properties.
	 *
	 * @throws IllegalArgumentException For a syntax error.
	 */
	public static Expr valueOf(String text) {
		try {
			return ExprFormat.INSTANCE.getValue("script", text);
		} catch (ConfigurationException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * Appends the script text of this expression.
	 */
	public abstract void print(StringBuilder out);

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		print(out);
		return out.toString();
	}

	static void printAll(StringBuilder out, List<? extends Expr> exprs, String separator) {
		for (int i = 0; i < exprs.size(); i++) {
			if (i > 0) {
				out.append(separator);
			}
			exprs.get(i).print(out);
		}
	}

	/** A string, number, boolean or null, with the text it was written as. */
	public static final class Literal extends Expr {

		private final Object _value;

		private final String _source;

		public Literal(Object value, String source) {
			_value = value;
			_source = source;
		}

		public Object getValue() {
			return _value;
		}

		@Override
		public void print(StringBuilder out) {
			out.append(_source);
		}
	}

	/** A model reference in backticks: a type, a part or a classifier. */
	public static final class ModelRef extends Expr {

		private final String _name;

		public ModelRef(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

		@Override
		public void print(StringBuilder out) {
			out.append('`').append(_name).append('`');
		}
	}

	/** A variable reference {@code $x}. */
	public static final class Var extends Expr {

		private final String _name;

		public Var(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

		@Override
		public void print(StringBuilder out) {
			out.append('$').append(_name);
		}
	}

	/** A function of one parameter {@code x -> body}. */
	public static final class Lambda extends Expr {

		private final String _param;

		private final Expr _body;

		public Lambda(String param, Expr body) {
			_param = param;
			_body = body;
		}

		public String getParam() {
			return _param;
		}

		public Expr getBody() {
			return _body;
		}

		@Override
		public void print(StringBuilder out) {
			out.append(_param).append(" -> ");
			_body.print(out);
		}
	}

	/** One argument of a call, with its name if it was given as {@code name: value}. */
	public static final class Arg extends Expr {

		private final String _name;

		private final Expr _value;

		public Arg(String name, Expr value) {
			_name = name;
			_value = value;
		}

		public String getName() {
			return _name;
		}

		public Expr getValue() {
			return _value;
		}

		@Override
		public void print(StringBuilder out) {
			if (_name != null) {
				out.append(_name).append(": ");
			}
			_value.print(out);
		}
	}

	/**
	 * A call {@code f(a)}, a method call {@code $x.f(a)} (the receiver is the first argument), or a
	 * cascade {@code $x..f(a)}, which gives its receiver as result.
	 */
	public static final class Call extends Expr {

		private final Expr _self;

		private final String _name;

		private final List<Arg> _args;

		private final boolean _cascade;

		public Call(Expr self, String name, List<Arg> args, boolean cascade) {
			_self = self;
			_name = name;
			_args = args;
			_cascade = cascade;
		}

		/** The receiver, {@code null} for a plain function call. */
		public Expr getSelf() {
			return _self;
		}

		public String getName() {
			return _name;
		}

		public List<Arg> getArgs() {
			return _args;
		}

		public boolean isCascade() {
			return _cascade;
		}

		@Override
		public void print(StringBuilder out) {
			if (_self != null) {
				_self.print(out);
				out.append(_cascade ? ".." : ".");
			}
			out.append(_name).append('(');
			printAll(out, _args, ", ");
			out.append(')');
		}
	}

	/** An operator between two operands, such as {@code ==} or {@code and}. */
	public static final class Binary extends Expr {

		private final String _op;

		private final Expr _left;

		private final Expr _right;

		public Binary(String op, Expr left, Expr right) {
			_op = op;
			_left = left;
			_right = right;
		}

		public String getOp() {
			return _op;
		}

		public Expr getLeft() {
			return _left;
		}

		public Expr getRight() {
			return _right;
		}

		@Override
		public void print(StringBuilder out) {
			_left.print(out);
			out.append(' ').append(_op).append(' ');
			_right.print(out);
		}
	}

	/** A prefix operator: {@code !} or {@code -}. */
	public static final class Unary extends Expr {

		private final String _op;

		private final Expr _operand;

		public Unary(String op, Expr operand) {
			_op = op;
			_operand = operand;
		}

		public String getOp() {
			return _op;
		}

		public Expr getOperand() {
			return _operand;
		}

		@Override
		public void print(StringBuilder out) {
			out.append(_op);
			_operand.print(out);
		}
	}

	/** An expression in parentheses. */
	public static final class Paren extends Expr {

		private final Expr _inner;

		public Paren(Expr inner) {
			_inner = inner;
		}

		public Expr getInner() {
			return _inner;
		}

		@Override
		public void print(StringBuilder out) {
			out.append('(');
			_inner.print(out);
			out.append(')');
		}
	}

	/** A block {@code { a = e; ...; last }}, whose value is that of its last statement. */
	public static final class Block extends Expr {

		private final List<Expr> _statements;

		public Block(List<Expr> statements) {
			_statements = statements;
		}

		public List<Expr> getStatements() {
			return _statements;
		}

		@Override
		public void print(StringBuilder out) {
			out.append("{ ");
			printAll(out, _statements, "; ");
			out.append(" }");
		}
	}

	/** The binding {@code name = value} in a block. */
	public static final class Assign extends Expr {

		private final String _name;

		private final Expr _value;

		public Assign(String name, Expr value) {
			_name = name;
			_value = value;
		}

		public String getName() {
			return _name;
		}

		public Expr getValue() {
			return _value;
		}

		@Override
		public void print(StringBuilder out) {
			out.append(_name).append(" = ");
			_value.print(out);
		}
	}

	/** A dictionary {@code {"k": v, ...}}. */
	public static final class Dict extends Expr {

		private final List<Expr> _keys;

		private final List<Expr> _values;

		public Dict(List<Expr> keys, List<Expr> values) {
			_keys = keys;
			_values = values;
		}

		public List<Expr> getKeys() {
			return _keys;
		}

		public List<Expr> getValues() {
			return _values;
		}

		@Override
		public void print(StringBuilder out) {
			out.append('{');
			for (int i = 0; i < _keys.size(); i++) {
				if (i > 0) {
					out.append(", ");
				}
				_keys.get(i).print(out);
				out.append(": ");
				_values.get(i).print(out);
			}
			out.append('}');
		}
	}

	/** A text in several languages {@code #('x'@en, 'y'@de)}. */
	public static final class I18N extends Expr {

		private final List<Literal> _texts;

		private final List<String> _languages;

		public I18N(List<Literal> texts, List<String> languages) {
			_texts = texts;
			_languages = languages;
		}

		public List<Literal> getTexts() {
			return _texts;
		}

		public List<String> getLanguages() {
			return _languages;
		}

		@Override
		public void print(StringBuilder out) {
			out.append("#(");
			for (int i = 0; i < _texts.size(); i++) {
				if (i > 0) {
					out.append(", ");
				}
				_texts.get(i).print(out);
				out.append('@').append(_languages.get(i));
			}
			out.append(')');
		}
	}
}
