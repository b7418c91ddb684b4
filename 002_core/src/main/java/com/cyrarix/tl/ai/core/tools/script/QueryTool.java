package com.cyrarix.tl.ai.core.tools.script;

import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Executes a read-only TL-Script expression and reports the answer as text.
 *
 * <p>
 * The agent is given the <b>TL-Script</b> query language ({@code all(…)},
 * navigation, {@code filter}, {@code sort}, projections, aggregates, …).
 * Evaluating the predicates of such a query by hand - fetching each instance,
 * reading its attributes and applying the condition in the answer - costs one
 * round trip per object and makes the context explode for any non-trivial
 * collection.
 * </p>
 *
 * <p>
 * This tool instead runs one expression on the server and returns its result.
 * </p>
 *
 * <p>
 * Only read-only expressions are accepted - see
 * {@link TLScriptExecutor#executeReadOnly(String)}.
 * </p>
 */
public class QueryTool {

	/** How many entries of a listed result are shown before the break. */
	public static final int MAX_ROWS = 50;

	@ToolMethod(description = "Answer a question about the data with one read-only TL-Script expression, evaluated on the server with the user's rights."
			+ " Put selecting, sorting, max/min, top-n, counting, summing and filtering INTO the expression and read only the result - never"
			+ " list instances to evaluate rows yourself. E.g. all(`crm:Customer`).size(), all(`crm:Customer`).sort((c -> $c.get(`crm:Customer#revenue`)).comparator().desc()).firstElement()"
			+ " (sort takes a comparator, not a key), or all(`crm:Customer`).map(c -> $c.get(`crm:Customer#revenue`)).sum()."
			+ " Objects come back as label [type:...] [id:...]; a list is cut at " + MAX_ROWS + " entries."
			+ " The expression must not change data. To SHOW objects to the user, call present with the query instead where you have it.", mode = ToolMode.READ, group = "data.read", marking = AnswerMarking.TOOL)
	public String query(
			@P("TL-Script expression, using the qualified names outlineModel or searchModel reported.") String expression,
			ToolContext context) {
		// A null expression is treated like an empty one, so both reach the same error answer
		// instead of the executor.
		String source = expression == null ? "" : expression.trim();
		if (source.isEmpty()) {
			return "Error: no expression. Pass a TL-Script expression, e.g. all(`crm:Customer`).size().";
		}
		// Exactly one evaluation runs per call, and the whole result is collected before it is
		// filtered and rendered.
		TLScriptExecutor.ExecutionResult result = TLScriptExecutor.executeReadOnly(source);
		// A refusal, such as an expression that would change data, is reported as it stands. Only
		// other failures get the reading reference appended, since a refused expression is not
		// fixed by learning more functions.
		if (!result.isSuccess()) {
			return "Error: "
				+ (result.isRefusal() ? result.getErrorMessage() : QueryLanguage.withReadingHelp(result.getErrorMessage()));
		}
		// Only what the user may read is rendered into the answer.
		return ReadFilter.marked("query", render(ReadFilter.of(context).visible(result.getResult())));
	}

	/**
	 * Turns any TL-Script result into a compact text - a count, a value, a
	 * list of objects cut after {@link #MAX_ROWS} entries.
	 */
	static String render(Object result) {
		if (result instanceof Collection<?> many) {
			// The collection is copied once so that it can be read by index and its size taken
			// more than once. For a lazy or single-pass collection this avoids iterating it again.
			List<Object> elements = new ArrayList<>(many);
			if (elements.isEmpty()) {
				return "(empty list)";
			}
			StringBuilder buffer = new StringBuilder();
			// For example, 120 elements show 50 lines, followed by "... and 70 more (120 in all)".
			int shown = Math.min(elements.size(), MAX_ROWS);
			for (int i = 0; i < shown; i++) {
				// Entries are separated by line breaks, so there is no line break after the last
				// one.
				if (i > 0) {
					buffer.append('\n');
				}
				buffer.append(one(elements.get(i)));
			}
			if (elements.size() > shown) {
				buffer.append("\n... and ")
						.append(elements.size() - shown)
						.append(" more (")
						.append(elements.size())
						.append(" in all). Narrow the expression, aggregate it,")
						.append(" or show the list with present.");
			}
			return buffer.toString();
		}
		return one(result);
	}

	/**
	 * Turns one value into text. An integral number loses its {@code .0}:
	 * {@code 52}, not {@code 52.0}.
	 */
	private static String one(Object element) {
		if (element == null) {
			return "null";
		}
		if (element instanceof TLObject object) {
			TLStructuredType type = object.tType();
			// An object without a type gets no type tag, only its label from the read filter.
			if (type == null) {
				return ReadFilter.labelled(object);
			}
			// Label and qualified type name, followed by the object's id.
			ReadFilter.shown(object);
			return ReadFilter.withId(
				MetaLabelProvider.INSTANCE.getLabel(object)
				+ " [type:" + TLModelUtil.qualifiedName(type) + "]",
				ReadFilter.idOf(object));
		}
		if (element instanceof Number number) {
			double asDouble = number.doubleValue();
			// An integral value prints without ".0", so 52.0 becomes "52". Below 1e15 the value
			// fits a long exactly, and a double this size still has integer precision. NaN fails
			// the rint comparison, and infinity is excluded, so both fall through to the plain
			// string form.
			if (asDouble == Math.rint(asDouble) && !Double.isInfinite(asDouble) && Math.abs(asDouble) < 1e15) {
				return Long.toString((long) asDouble);
			}
			return String.valueOf(number);
		}
		if (element instanceof Map<?, ?> map) {
			StringBuilder buffer = new StringBuilder();
			buffer.append('{');
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// The buffer holds only "{" until the first entry is written, so a length above 1
				// means a separator is needed. An empty map gives "{}".
				if (buffer.length() > 1) {
					buffer.append(", ");
				}
				buffer.append(entry.getKey()).append(": ").append(one(entry.getValue()));
			}
			buffer.append('}');
			return buffer.toString();
		}
		// A nested collection inside a listed result is rendered in full, with no MAX_ROWS limit.
		// Only the top level is cut.
		if (element instanceof Collection<?> many) {
			List<String> entries = new ArrayList<>();
			for (Object entry : many) {
				entries.add(one(entry));
			}
			return entries.toString();
		}
		// Anything else, such as a string, a date or a boolean, takes TL-Script's own text form.
		return SearchExpression.asString(element);
	}
}
