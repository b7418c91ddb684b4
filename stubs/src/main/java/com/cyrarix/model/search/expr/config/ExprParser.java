/*
 * Stand-in for the host framework's TL-Script parser: a hand-written lexer and recursive-descent
 * parser for the script forms that the project uses.
 */
package com.cyrarix.model.search.expr.config;

import com.cyrarix.model.search.expr.config.dom.Expr;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses one TL-Script expression into its {@link Expr} tree.
 *
 * <p>
 * Grammar, lowest precedence first: {@code x -> e}; {@code || or}; {@code && and};
 * {@code == !=}; {@code < <= > >=}; {@code + -}; {@code * / %}; prefix {@code ! -}; postfix
 * {@code .f(..)} and {@code ..f(..)}; primaries: strings, numbers, {@code true false null}, model
 * references in backticks, {@code $x}, calls {@code f(a, name: b)}, {@code (e)}, blocks
 * {@code { a = e; e }}, dictionaries {@code {"k": v}} and {@code #('x'@en, ..)}.
 * </p>
 */
final class ExprParser {

	private static final String[][] LEVELS = {
		{ "||", "or" },
		{ "&&", "and" },
		{ "==", "!=" },
		{ "<", "<=", ">", ">=" },
		{ "+", "-" },
		{ "*", "/", "%" },
	};

	private static final String PUNCT = "-> == != <= >= && || .. ( ) { } , ; : . < > = ! + - * / % # @";

	private final String _text;

	private final List<Token> _tokens = new ArrayList<>();

	private int _pos;

	private record Token(char kind, String text, Object value, int column) {
		// kind: 'i' identifier, 's' string, 'n' number, 'm' model reference, 'v' variable,
		// 'p' punctuation, 'e' end.
	}

	private ExprParser(String text) {
		_text = text;
		lex();
	}

	/**
	 * Parses the given text.
	 *
	 * @throws IllegalArgumentException With the reason and position of a syntax error.
	 */
	static Expr parse(String text) {
		ExprParser parser = new ExprParser(text);
		Expr result = parser.expr();
		if (parser.peek().kind() != 'e') {
			throw parser.error("unexpected '" + parser.peek().text() + "'");
		}
		return result;
	}

	private IllegalArgumentException error(String message) {
		return error(message, peek().column());
	}

	private IllegalArgumentException error(String message, int column) {
		return new IllegalArgumentException("Syntax error at column " + (column + 1) + ": " + message + " in: " + _text);
	}

	private void lex() {
		int i = 0;
		int n = _text.length();
		while (i < n) {
			char c = _text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isLetter(c) || c == '_') {
				i = ident(i + 1);
				_tokens.add(new Token('i', _text.substring(start, i), null, start));
			} else if (c == '$') {
				i = ident(i + 1);
				if (i == start + 1) {
					throw error("a variable name must follow '$'", start);
				}
				_tokens.add(new Token('v', _text.substring(start, i), _text.substring(start + 1, i), start));
			} else if (Character.isDigit(c)) {
				while (i < n && Character.isDigit(_text.charAt(i))) {
					i++;
				}
				boolean fraction = i + 1 < n && _text.charAt(i) == '.' && Character.isDigit(_text.charAt(i + 1));
				if (fraction) {
					i++;
					while (i < n && Character.isDigit(_text.charAt(i))) {
						i++;
					}
				}
				String source = _text.substring(start, i);
				Object value = fraction ? (Object) Double.valueOf(source) : (Object) Long.valueOf(source);
				_tokens.add(new Token('n', source, value, start));
			} else if (c == '\'' || c == '"' || c == '`') {
				StringBuilder value = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw error("the quote " + c + " is not closed", start);
					}
					char d = _text.charAt(i++);
					if (d == c) {
						break;
					}
					if (d == '\\' && i < n) {
						char e = _text.charAt(i++);
						value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
					} else {
						value.append(d);
					}
				}
				_tokens.add(new Token(c == '`' ? 'm' : 's', _text.substring(start, i), value.toString(), start));
			} else {
				String punct = null;
				for (String p : PUNCT.split(" ")) {
					if (_text.startsWith(p, i) && (punct == null || p.length() > punct.length())) {
						punct = p;
					}
				}
				if (punct == null) {
					throw error("unexpected character '" + c + "'", start);
				}
				i += punct.length();
				_tokens.add(new Token('p', punct, null, start));
			}
		}
		_tokens.add(new Token('e', "end of input", null, n));
	}

	private int ident(int i) {
		while (i < _text.length() && (Character.isLetterOrDigit(_text.charAt(i)) || _text.charAt(i) == '_')) {
			i++;
		}
		return i;
	}

	private Token peek() {
		return _tokens.get(_pos);
	}

	private Token peek(int ahead) {
		return _tokens.get(Math.min(_pos + ahead, _tokens.size() - 1));
	}

	private boolean at(String punct) {
		Token t = peek();
		return t.kind() == 'p' && t.text().equals(punct);
	}

	private boolean at(int ahead, String punct) {
		Token t = peek(ahead);
		return t.kind() == 'p' && t.text().equals(punct);
	}

	private boolean accept(String punct) {
		if (at(punct)) {
			_pos++;
			return true;
		}
		return false;
	}

	private void expect(String punct) {
		if (!accept(punct)) {
			throw error("expected '" + punct + "' but found '" + peek().text() + "'");
		}
	}

	private String identifier() {
		Token t = peek();
		if (t.kind() != 'i') {
			throw error("expected a name but found '" + t.text() + "'");
		}
		_pos++;
		return t.text();
	}

	private Expr expr() {
		if (peek().kind() == 'i' && at(1, "->")) {
			String param = identifier();
			expect("->");
			return new Expr.Lambda(param, expr());
		}
		return binary(0);
	}

	private Expr binary(int level) {
		if (level == LEVELS.length) {
			return unary();
		}
		Expr left = binary(level + 1);
		while (true) {
			String op = operator(LEVELS[level]);
			if (op == null) {
				return left;
			}
			left = new Expr.Binary(op, left, binary(level + 1));
		}
	}

	private String operator(String[] ops) {
		Token t = peek();
		for (String op : ops) {
			boolean word = Character.isLetter(op.charAt(0));
			if (t.text().equals(op) && t.kind() == (word ? 'i' : 'p')) {
				_pos++;
				return op;
			}
		}
		return null;
	}

	private Expr unary() {
		if (at("!") || at("-")) {
			String op = peek().text();
			_pos++;
			return new Expr.Unary(op, unary());
		}
		Expr result = primary();
		while (at(".") || at("..")) {
			boolean cascade = peek().text().equals("..");
			_pos++;
			String name = identifier();
			result = new Expr.Call(result, name, args(), cascade);
		}
		return result;
	}

	private List<Expr.Arg> args() {
		expect("(");
		List<Expr.Arg> args = new ArrayList<>();
		if (!accept(")")) {
			do {
				String name = null;
				if (peek().kind() == 'i' && at(1, ":")) {
					name = identifier();
					expect(":");
				}
				args.add(new Expr.Arg(name, expr()));
			} while (accept(","));
			expect(")");
		}
		return args;
	}

	private Expr primary() {
		Token t = peek();
		switch (t.kind()) {
			case 's':
				_pos++;
				return new Expr.Literal(t.value(), t.text());
			case 'n':
				_pos++;
				return new Expr.Literal(t.value(), t.text());
			case 'm':
				_pos++;
				return new Expr.ModelRef((String) t.value());
			case 'v':
				_pos++;
				return new Expr.Var((String) t.value());
			case 'i':
				_pos++;
				switch (t.text()) {
					case "true":
						return new Expr.Literal(Boolean.TRUE, t.text());
					case "false":
						return new Expr.Literal(Boolean.FALSE, t.text());
					case "null":
						return new Expr.Literal(null, t.text());
					default:
						return new Expr.Call(null, t.text(), args(), false);
				}
			default:
				if (accept("(")) {
					Expr inner = expr();
					expect(")");
					return new Expr.Paren(inner);
				}
				if (accept("{")) {
					return braces();
				}
				if (accept("#")) {
					return i18n();
				}
				throw error(t.kind() == 'e' ? "the expression is incomplete" : "unexpected '" + t.text() + "'");
		}
	}

	private Expr braces() {
		if (accept("}")) {
			return new Expr.Dict(List.of(), List.of());
		}
		if (peek().kind() == 's' && at(1, ":")) {
			List<Expr> keys = new ArrayList<>();
			List<Expr> values = new ArrayList<>();
			do {
				keys.add(primary());
				expect(":");
				values.add(expr());
			} while (accept(","));
			expect("}");
			return new Expr.Dict(keys, values);
		}
		List<Expr> statements = new ArrayList<>();
		do {
			if (at("}")) {
				break;
			}
			if (peek().kind() == 'i' && at(1, "=")) {
				String name = identifier();
				expect("=");
				statements.add(new Expr.Assign(name, expr()));
			} else {
				statements.add(expr());
			}
		} while (accept(";"));
		expect("}");
		return new Expr.Block(statements);
	}

	private Expr i18n() {
		expect("(");
		List<Expr.Literal> texts = new ArrayList<>();
		List<String> languages = new ArrayList<>();
		do {
			Token t = peek();
			if (t.kind() != 's') {
				throw error("expected a text but found '" + t.text() + "'");
			}
			_pos++;
			texts.add(new Expr.Literal(t.value(), t.text()));
			expect("@");
			languages.add(identifier());
		} while (accept(","));
		expect(")");
		return new Expr.I18N(texts, languages);
	}
}
