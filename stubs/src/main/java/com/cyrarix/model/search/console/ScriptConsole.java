/*
 * Stand-in for the host framework's script console: the start reads TL-Script from standard
 * input, one expression a line, and prints each result.
 */
package com.cyrarix.model.search.console;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.search.expr.config.ExprFormat;
import com.cyrarix.model.search.expr.query.QueryExecutor;
import com.cyrarix.util.TLContextManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;

/**
 * Evaluates one script a line, as the root person, each in its own transaction that is committed
 * when the script succeeds. Objects print as {@code label [id]}, collections one element a line;
 * an error prints as {@code Error: message}.
 */
public final class ScriptConsole {

	private ScriptConsole() {
	}

	/**
	 * Reads scripts until the end of the input.
	 */
	public static void run(BufferedReader in, PrintStream out) throws IOException {
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			String script = line;
			Person root = PersonManager.Module.INSTANCE.isActive() ? PersonManager.getManager().getRoot() : null;
			if (root != null) {
				TLContextManager.inPersonContext(root, () -> out.println(evaluate(script)));
			} else {
				out.println(evaluate(script));
			}
			out.flush();
		}
	}

	/** The printed result of one script. */
	static String evaluate(String script) {
		try {
			QueryExecutor executor = QueryExecutor.compile(ExprFormat.INSTANCE.getValue("script", script));
			if (!PersistencyLayer.Module.INSTANCE.isActive()) {
				return print(executor.execute());
			}
			try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
				Object result = executor.execute();
				tx.commit();
				return print(result);
			}
		} catch (Exception ex) {
			return "Error: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
		}
	}

	private static String print(Object value) {
		if (value instanceof Collection<?> many) {
			StringBuilder out = new StringBuilder();
			for (Object element : many) {
				out.append(printOne(element)).append('\n');
			}
			return out.append("(").append(many.size()).append(many.size() == 1 ? " element)" : " elements)").toString();
		}
		return printOne(value);
	}

	private static String printOne(Object value) {
		if (value instanceof TLObject object && object.tId() != null) {
			return MetaLabelProvider.INSTANCE.getLabel(object) + " [" + object.tId().asString() + "]";
		}
		return SearchExpression.asString(value);
	}
}
