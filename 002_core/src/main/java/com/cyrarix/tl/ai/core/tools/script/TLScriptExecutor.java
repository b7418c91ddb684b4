package com.cyrarix.tl.ai.core.tools.script;

import com.cyrarix.basic.config.ConfigurationException;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.search.expr.config.ExprFormat;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.search.expr.query.QueryExecutor;
import com.cyrarix.util.Resources;
import com.cyrarix.util.error.TopLogicException;

import java.util.Locale;
import java.util.function.Function;

/**
 * Compiles and runs the TL-Script that tools receive from the language model: read-only queries,
 * functions of one object, and changes of the data.
 */
public final class TLScriptExecutor {

	private TLScriptExecutor() {
	}

	/**
	 * Compiles and runs a read-only expression. An expression with a side effect is refused
	 * without being run.
	 */
	public static ExecutionResult executeReadOnly(String expression) {
		QueryExecutor executor;
		try {
			executor = compileReadOnly(expression);
		} catch (NotReadOnly ex) {
			return new ExecutionResult(false, true, ex.getMessage(), null);
		} catch (IllegalArgumentException ex) {
			return new ExecutionResult(false, false, "The expression does not compile: " + ex.getMessage(), null);
		}
		try {
			return new ExecutionResult(true, false, null, executor.execute());
		} catch (RuntimeException ex) {
			return new ExecutionResult(false, false, "The expression failed: " + messageOf(ex), null);
		}
	}

	/**
	 * Compiles a read-only expression.
	 *
	 * @throws NotReadOnly When the expression has a side effect.
	 * @throws IllegalArgumentException When the expression does not compile.
	 */
	public static QueryExecutor compileReadOnly(String expression) {
		QueryExecutor executor = compile(expression);
		if (SideEffects.any(executor.getSearch())) {
			throw new NotReadOnly("The expression would change data, and a query only reads."
				+ " To change data, call changeData with the script; the user is asked to approve it.");
		}
		return executor;
	}

	/**
	 * Applies a compiled function of one argument to the object.
	 */
	public static Object evaluate(QueryExecutor function, TLObject object) {
		return function.execute(object);
	}

	/**
	 * Compiles a script that is meant to change data.
	 *
	 * @throws IllegalArgumentException When the script does not compile.
	 */
	public static Change compileChange(String script) {
		QueryExecutor executor = compile(script);
		return new Change(executor, SideEffects.any(executor.getSearch()),
			SideEffects.outsideKnowledgeBase(executor.getSearch()));
	}

	/**
	 * Runs the change in the current thread's transaction and hands its result to the callback
	 * while the changes are still visible.
	 */
	public static <T> T executeChange(QueryExecutor executor, Function<Object, T> onResult) {
		Object result = executor.execute();
		return onResult.apply(result);
	}

	/**
	 * Runs the script in whatever transaction is open.
	 */
	public static Object run(QueryExecutor executor) {
		return executor.execute();
	}

	/**
	 * The readable English message of a failure of a script.
	 */
	public static String messageOf(RuntimeException ex) {
		if (ex instanceof TopLogicException failure && failure.getErrorKey() != null) {
			String text = Resources.getInstance(Locale.ENGLISH).getString(failure.getErrorKey(), null);
			if (text != null) {
				return text;
			}
		}
		String message = ex.getMessage();
		return message == null || message.isBlank() ? ex.getClass().getSimpleName() : message;
	}

	private static QueryExecutor compile(String source) {
		if (source == null || source.isBlank()) {
			throw new IllegalArgumentException("The script is empty.");
		}
		Expr expr;
		try {
			expr = ExprFormat.INSTANCE.getValue("expression", source);
		} catch (ConfigurationException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
		try {
			return QueryExecutor.compile(expr);
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException(messageOf(ex), ex);
		}
	}

	/**
	 * The outcome of {@link TLScriptExecutor#executeReadOnly(String)}.
	 */
	public static final class ExecutionResult {

		private final boolean _success;

		private final boolean _refusal;

		private final String _errorMessage;

		private final Object _result;

		ExecutionResult(boolean success, boolean refusal, String errorMessage, Object result) {
			_success = success;
			_refusal = refusal;
			_errorMessage = errorMessage;
			_result = result;
		}

		/** Whether the expression ran. */
		public boolean isSuccess() {
			return _success;
		}

		/** Whether the expression was refused without being run. */
		public boolean isRefusal() {
			return _refusal;
		}

		/** Why the expression did not run, or <code>null</code>. */
		public String getErrorMessage() {
			return _errorMessage;
		}

		/** The value of the expression. */
		public Object getResult() {
			return _result;
		}
	}

	/**
	 * A compiled change: its executor, whether it changes anything at all, and the first call
	 * whose effect lies outside the knowledge base (<code>null</code> when there is none).
	 */
	public record Change(QueryExecutor executor, boolean changes, String outsideKnowledgeBase) {
	}

	/**
	 * An expression that should only read has a side effect.
	 */
	public static final class NotReadOnly extends IllegalArgumentException {

		NotReadOnly(String message) {
			super(message);
		}
	}
}
