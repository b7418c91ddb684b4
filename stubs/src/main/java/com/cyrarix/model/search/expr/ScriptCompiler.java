/*
 * Stand-in part of the host framework's TL-Script: turns the parsed tree into evaluable nodes.
 */
package com.cyrarix.model.search.expr;

import com.cyrarix.model.search.expr.SearchExpression.ScriptError;
import com.cyrarix.model.search.expr.config.dom.Expr;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Compiles an {@link Expr} into a {@link SearchExpression}.
 */
final class ScriptCompiler {

	/** The parameter names of the built-in functions that take named arguments. */
	private static final Map<String, List<String>> PARAMETERS = Map.of(
		"round", List.of("value", "digits"),
		"new", List.of("type", "context"));

	private static final AtomicInteger CASCADES = new AtomicInteger();

	private ScriptCompiler() {
	}

	static SearchExpression compile(Expr expr) {
		if (expr instanceof Expr.Literal literal) {
			return new Nodes.Literal(literal.getValue());
		}
		if (expr instanceof Expr.ModelRef ref) {
			return new Nodes.ModelRef(ref.getName());
		}
		if (expr instanceof Expr.Var var) {
			return new Nodes.Var(var.getName());
		}
		if (expr instanceof Expr.Lambda lambda) {
			return new Nodes.Lambda(lambda.getParam(), compile(lambda.getBody()));
		}
		if (expr instanceof Expr.Paren paren) {
			return compile(paren.getInner());
		}
		if (expr instanceof Expr.Binary binary) {
			return new Builtin(binary.getOp(), List.of(compile(binary.getLeft()), compile(binary.getRight())));
		}
		if (expr instanceof Expr.Unary unary) {
			return new Builtin(unary.getOp().equals("!") ? "!" : "negate", List.of(compile(unary.getOperand())));
		}
		if (expr instanceof Expr.Block block) {
			return new Nodes.Block(compileAll(block.getStatements()));
		}
		if (expr instanceof Expr.Assign assign) {
			return new Nodes.Assign(assign.getName(), compile(assign.getValue()));
		}
		if (expr instanceof Expr.Dict dict) {
			List<SearchExpression> entries = new ArrayList<>();
			for (int i = 0; i < dict.getKeys().size(); i++) {
				entries.add(compile(dict.getKeys().get(i)));
				entries.add(compile(dict.getValues().get(i)));
			}
			return new Nodes.Dict(entries);
		}
		if (expr instanceof Expr.I18N i18n) {
			List<String> texts = new ArrayList<>();
			for (Expr.Literal text : i18n.getTexts()) {
				texts.add((String) text.getValue());
			}
			return new Nodes.I18N(texts, i18n.getLanguages());
		}
		Expr.Call call = (Expr.Call) expr;
		if (call.isCascade()) {
			// $x..f(a) is { tmp = $x; $tmp.f(a); $tmp } with a name no script can write.
			String tmp = "cascade#" + CASCADES.incrementAndGet();
			SearchExpression self = new Nodes.Var(tmp);
			return new Nodes.Block(List.of(new Nodes.Assign(tmp, compile(call.getSelf())),
				call(call, self), new Nodes.Var(tmp)));
		}
		return call(call, call.getSelf() == null ? null : compile(call.getSelf()));
	}

	private static List<SearchExpression> compileAll(List<? extends Expr> exprs) {
		List<SearchExpression> result = new ArrayList<>();
		for (Expr expr : exprs) {
			result.add(compile(expr));
		}
		return result;
	}

	private static SearchExpression call(Expr.Call call, SearchExpression self) {
		String name = call.getName();
		int count = call.getArgs().size() + (self == null ? 0 : 1);
		Method method = null;
		List<String> parameters = PARAMETERS.get(name);
		if (!isBuiltin(name)) {
			method = ScriptFunctions.find(name, count);
			if (method == null) {
				throw new ScriptError("Unknown function '" + name + "' with " + count + " arguments.");
			}
			parameters = Arrays.stream(method.getParameters()).map(Parameter::getName).toList();
		}
		List<SearchExpression> args = arguments(call, self, parameters);
		switch (name) {
			case "set":
				if (args.size() == 3 && call.getArgs().get(1 - (self == null ? 0 : 1)).getValue() instanceof Expr.ModelRef) {
					return new Update(args.get(0), args.get(1), args.get(2));
				}
				return new DynamicSet(name, args);
			case "add":
				return new Add(name, args);
			case "remove":
				return new Remove(name, args);
			case "delete":
				return new DeleteObject(name, args);
			case "new":
				return new AbstractObjectCreation(name, args) {
					// The only creation of the stand-in.
				};
			case "throw":
				return new Throw(name, args);
			case "toUserCalendar":
				return new ToUserCalendar(name, args);
			default:
				return method != null ? new JavaCall(name, args, method) : new Builtin(name, args);
		}
	}

	private static boolean isBuiltin(String name) {
		return Builtin.NAMES.contains(name) || List.of("set", "add", "remove", "delete", "new", "throw", "toUserCalendar").contains(name);
	}

	/** The arguments in parameter order: the receiver first, then positional, then named ones. */
	private static List<SearchExpression> arguments(Expr.Call call, SearchExpression self, List<String> parameters) {
		List<SearchExpression> args = new ArrayList<>();
		if (self != null) {
			args.add(self);
		}
		for (Expr.Arg arg : call.getArgs()) {
			if (arg.getName() == null) {
				args.add(compile(arg.getValue()));
				continue;
			}
			int index = parameters == null ? -1 : parameters.indexOf(arg.getName());
			if (index < 0) {
				throw new ScriptError("The function '" + call.getName() + "' has no parameter '" + arg.getName() + "'.");
			}
			while (args.size() <= index) {
				args.add(null);
			}
			if (args.get(index) != null) {
				throw new ScriptError("The argument '" + arg.getName() + "' of '" + call.getName() + "' is given twice.");
			}
			args.set(index, compile(arg.getValue()));
		}
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i) == null) {
				args.set(i, new Nodes.Literal(null));
			}
		}
		return args;
	}
}
