package com.cyrarix.tl.ai.core.tools.script;

import com.cyrarix.model.search.expr.AbstractObjectCreation;
import com.cyrarix.model.search.expr.Add;
import com.cyrarix.model.search.expr.DeleteObject;
import com.cyrarix.model.search.expr.DynamicSet;
import com.cyrarix.model.search.expr.GenericMethod;
import com.cyrarix.model.search.expr.Remove;
import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.search.expr.Throw;
import com.cyrarix.model.search.expr.ToSystemCalendar;
import com.cyrarix.model.search.expr.ToUserCalendar;
import com.cyrarix.model.search.expr.Update;
import com.cyrarix.model.search.expr.config.operations.Copy;
import com.cyrarix.model.search.expr.visit.DefaultDescendingVisitor;

import java.util.List;

/**
 * Checks a TL-Script expression for side effects, so that an expression
 * with a side effect can be rejected before it is evaluated.
 */
final class SideEffects {

	private SideEffects() {
		// Utility class.
	}

	/** Whether the expression contains at least one side effect. */
	static boolean any(SearchExpression expression) {
		// A null visit result counts as no effect.
		return Boolean.TRUE.equals(expression.visit(AnyEffect.INSTANCE, null));
	}

	/**
	 * Names the first call with a side effect outside the knowledge base, or
	 * {@code null} if there is none.
	 */
	static String outsideKnowledgeBase(SearchExpression expression) {
		return expression.visit(OutsideKnowledgeBase.INSTANCE, null);
	}

	/**
	 * Whether this call has a side effect at all - everything not declared
	 * side-effect free, except the calendar conversions
	 * ({@link ToUserCalendar}, {@link ToSystemCalendar}) and the deliberate
	 * abort ({@link Throw}).
	 */
	private static boolean hasEffect(GenericMethod method) {
		// A method declared side-effect free never counts as an effect, whatever its type.
		if (method.isSideEffectFree()) {
			return false;
		}
		// These three count as harmless even though they are not declared side-effect free.
		// Without this exception, date arithmetic and an explicit abort would be rejected as side
		// effects.
		return !(method instanceof ToUserCalendar)
			&& !(method instanceof ToSystemCalendar)
			&& !(method instanceof Throw);
	}

	/**
	 * Whether the call changes data in the knowledge base.
	 */
	private static boolean writesKnowledgeBase(GenericMethod method) {
		// Only these call types count as changes to the knowledge base. Any other effectful call
		// is reported by outsideKnowledgeBase.
		return method instanceof Add
			|| method instanceof Remove
			|| method instanceof DynamicSet
			|| method instanceof DeleteObject
			|| method instanceof AbstractObjectCreation
			|| method instanceof Copy;
	}

	/** Finds the name of the first call with a side effect outside the knowledge base. */
	private static final class OutsideKnowledgeBase extends DefaultDescendingVisitor<String, Void> {

		static final OutsideKnowledgeBase INSTANCE = new OutsideKnowledgeBase();

		@Override
		protected String composeGenericMethod(GenericMethod expr, Void arg, List<String> argumentsResult) {
			// This checks the call itself before its arguments, so a call is named in place of an
			// effect found further down.
			if (hasEffect(expr) && !writesKnowledgeBase(expr)) {
				return expr.getName();
			}
			return combine(argumentsResult);
		}

		@Override
		protected String combine(String result1, String result2) {
			// The first non-null name wins, which keeps the leftmost match in visiting order.
			return result1 != null ? result1 : result2;
		}
	}

	/** Finds any side effect. */
	private static final class AnyEffect extends DefaultDescendingVisitor<Boolean, Void> {

		static final AnyEffect INSTANCE = new AnyEffect();

		@Override
		protected Boolean composeUpdate(Update expr, Void arg, Boolean selfResult, Boolean valueResult) {
			// An update always has a side effect.
			return Boolean.TRUE;
		}

		@Override
		protected Boolean composeGenericMethod(GenericMethod expr, Void arg, List<Boolean> argumentsResult) {
			// If the call itself has an effect, its argument results are not consulted.
			return hasEffect(expr) || Boolean.TRUE.equals(combine(argumentsResult));
		}

		@Override
		protected Boolean combine(Boolean result1, Boolean result2) {
			return Boolean.TRUE.equals(result1) || Boolean.TRUE.equals(result2);
		}

		@Override
		protected Boolean none() {
			// A leaf with nothing to visit contributes no effect, so an expression made only of
			// such nodes reports false.
			return Boolean.FALSE;
		}
	}
}
