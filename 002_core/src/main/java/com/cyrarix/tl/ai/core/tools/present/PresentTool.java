package com.cyrarix.tl.ai.core.tools.present;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.model.TidResolver;
import com.cyrarix.tl.ai.core.tools.script.QueryLanguage;
import com.cyrarix.tl.ai.core.tools.script.TLScriptExecutor;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tool for showing the user model objects, or data computed from them, beside the conversation.
 * 
 * The objects are shown as a **TABLE**, one of them as a **FORM**, or objects and data as a
 * **CHART**.
 * 
 * The view is given as a TL-Script expression: the server runs the query read-only and shows only
 * the objects the user may read, so the model need not list objects itself first.
 * 
 * Subclasses carry the view to the page, see {@link #deliver(Presentation, String, ToolContext)}.
 */
public abstract class PresentTool {

	/** How many rows or labels to tell the model at most. */
	public static final int MAX_LISTED = 50;

	/**
	 * Show model objects or the data computed from them to the user.
	 * 
	 * @param query
	 *        TL-Script expression evaluating to the objects or the data to show, e.g.
	 *        `all(\`crm:Customer\`).filter(c -> $c.get(\`crm:Customer#active\`))`, or
	 *        `all(\`crm:Customer\`).groupBy(c -> $c.get(\`crm:Customer#region\`), g -> $g.size())`.
	 * @param ids
	 *        Ids of objects you already hold, as tool results wrote them (`[id:...]`). Instead of
	 *        query.
	 * @param as
	 *        TABLE, CHART or FORM. Omit to get a form for one object, a table for several and a
	 *        chart of data.
	 * @param chart
	 *        For as=CHART: kind (BAR, LINE or PIE); for objects also label and value - each a
	 *        TL-Script function of one object, e.g. `label: c -> $c.get(\`crm:Customer#name\`)`,
	 *        `value: c -> $c.get(\`crm:Customer#revenue\`)`. For data only kind. Omit it for a
	 *        whole Chart.js configuration.
	 * @param title
	 *        Short title of the view in the user's language, e.g. "Umsatz pro Kunde".
	 * @param channel
	 *        Page channel to write. Omit it: only needed when the page offers several.
	 * @param context
	 *        The execution context of the conversation agent this tool is started from.
	 * @return A brief execution result, and the text the model shall use for its answer.
	 */
	@ToolMethod(
		mode = ToolMode.READ,
		group = "interaction",
		marking = AnswerMarking.TOOL,
		unavailable = "noPlaceToShow",
		description = "Show model objects, or data computed from them, to the user beside "
			+ "this conversation, as a table, a chart or a form. Use it whenever the user asks to "
			+ "see, show, list, open, display or chart something, and for any answer that is a set of "
			+ "objects - never write such a set as a Markdown table. Pass a TL-Script 'query'; the "
			+ "server evaluates it with the user's rights, so do not list or fetch anything yourself "
			+ "first. The query returns either (1) objects, e.g. "
			+ "all(`module:Type`).filter(x -> ...): 'as' TABLE (columns come from the type), FORM (exactly "
			+ "one object) or CHART with chart={kind, label, value}; or (2) data: "
			+ "{label: number}, e.g. a count per group "
			+ "all(`module:Type`).groupBy(x -> $x.get(`module:Type#status`), g -> $g.size()), or "
			+ "{label: {series: number}} or a list of records [{\"label\": ..., \"a\": 1, \"b\": 2}] "
			+ "for several series - as CHART with chart={kind} or as TABLE; or (3) for any other "
			+ "chart (stacked, bars with a line, two axes) a whole Chart.js configuration "
			+ "{'type': 'bar', 'data': {'labels': [...], 'datasets': [{'label': ..., 'data': [...], "
			+ "'type': 'line', 'stack': ...}]}, 'options': {...}}, exactly as a chart component's "
			+ "script returns it - then omit 'chart'. Pass 'ids' instead of a query "
			+ "only for objects you already hold. Omitted, 'as' is FORM for one object, TABLE for "
			+ "several and CHART for data. This changes no data. After it, answer in one or two "
			+ "sentences what the user now sees, and call no further tool."
	)
	public String present(
			@P(value = "TL-Script expression evaluating to the objects or the data to show, e.g. "
				+ "all(`crm:Customer`).filter(c -> $c.get(`crm:Customer#active`)), or "
				+ "all(`crm:Customer`).groupBy(c -> $c.get(`crm:Customer#region`), g -> $g.size())"
				+ ". Use the qualified names outlineModel or searchModel reported.",
				required = false) String query,
			@P(value = "Ids of objects you already hold, as tool results wrote them ([id:...]). Instead of 'query'.",
				required = false) List<String> ids,
			@P(value = "TABLE, CHART or FORM. Omit to get a form for one object, a table for several and a chart of data.",
				required = false) PresentAs as,
			@P(value = "For as=CHART: kind (BAR, LINE or PIE); for objects also label and value - each a TL-Script function of one object, e.g. label: c -> $c.get(`crm:Customer#name`), value: c -> $c.get(`crm:Customer#revenue`). For data only kind. Omit it for a whole Chart.js configuration.",
				required = false) ChartSpec chart,
			@P(value = "Short title of the view in the user's language, e.g. \"Umsatz pro Kunde\".",
				required = false) String title,
			@P(value = "Page channel to write. Omit it: only needed when the page offers several.",
				required = false) String channel,
			ToolContext context) {
		String expression = trimmed(query);
		List<String> named = cleaned(ids);
		if (expression.isEmpty() && named.isEmpty()) {
			return "Error: nothing to show. Pass a TL-Script 'query' evaluating to the objects, or their 'ids'.";
		}
		if (!expression.isEmpty() && !named.isEmpty()) {
			return "Error: pass either 'query' or 'ids', not both.";
		}
		ReadFilter readFilter = ReadFilter.of(context);
		List<TLObject> objects;
		if (expression.isEmpty()) {
			objects = new ArrayList<>();
			for (String id : named) {
				try {
					// The first id that cannot be resolved stops the whole call; nothing is shown
					// even if the other ids were fine.
					objects.add(TidResolver.resolve(id, readFilter.security()));
				} catch (IllegalArgumentException ex) {
					return "Nothing was presented: " + ex.getMessage();
				}
			}
		} else {
			TLScriptExecutor.ExecutionResult result = TLScriptExecutor.executeReadOnly(expression);
			if (!result.isSuccess()) {
				// A refusal (e.g. the query would write) is passed on as it is; other failures get
				// reading help appended so the model can correct its TL-Script.
				return "Nothing was presented: the query failed: "
					+ (result.isRefusal() ? result.getErrorMessage() : QueryLanguage.withReadingHelp(result.getErrorMessage()));
			}
			// Data is checked before objects, so a map or list of records goes to the chart/table
			// path instead of being refused by notObjects.
			if (ChartData.isData(result.getResult())) {
				return presentData(result.getResult(), expression, as, chart, trimmed(title), trimmed(channel), readFilter, context);
			}
			String notObjects = notObjects(result.getResult());
			if (notObjects != null) {
				return "Nothing was presented: the query returned " + notObjects + ". Return model objects, data as"
					+ " {label: number} or a list of records, or a whole Chart.js configuration.";
			}
			// Objects the user may not read are removed here, after the query ran; so a query that
			// found objects can still end in the "no object the user may see" answer below.
			objects = readFilter.readable(asObjects(result.getResult()));
		}
		// Duplicates are dropped keeping first-seen order, so ids listed twice or a query
		// returning an object twice show it once and the counts told to the model match the view.
		objects = List.copyOf(new LinkedHashSet<>(objects));
		if (objects.isEmpty()) {
			return expression.isEmpty() ? "Nothing was presented: no object."
				: "Nothing was presented: the query found no object the user may see. Tell the user.";
		}
		// Without 'as', exactly one object gives a FORM and two or more a TABLE; empty was already
		// answered above.
		PresentAs shownAs = as != null ? as : (objects.size() == 1 ? PresentAs.FORM : PresentAs.TABLE);
		String name = trimmed(title);
		String heading = name.isEmpty() ? null : name;
		String source = expression.isEmpty() ? null : expression;
		List<Presentation.Point> points = List.of();
		Presentation presentation;
		try {
			switch (shownAs) {
				case FORM -> {
					if (objects.size() != 1) {
						return "Nothing was presented: a FORM shows exactly one object, and this is " + objects.size()
							+ ". Use TABLE.";
					}
					presentation = Presentation.of(PresentAs.FORM, objects, heading, source);
				}
				case CHART -> {
					// Label and value are checked later, when Presentation.chart compiles them,
					// and a missing one surfaces through the catch below.
					if (chart == null || chart.kind() == null) {
						return "Nothing was presented: a CHART needs 'chart' with kind, label and value.";
					}
					presentation = Presentation.chart(objects, chart, heading, source);
					// Points are computed here, inside the try, so a label or value function
					// failing on some object is turned into an answer before anything is
					// delivered.
					points = presentation.points();
				}
				default -> presentation = Presentation.of(PresentAs.TABLE, objects, heading, source);
			}
		} catch (IllegalArgumentException ex) {
			return "Nothing was presented: " + ex.getMessage();
		}
		// Delivery comes last, after every check, so a refused or failed view never reaches the
		// page.
		String refusal = deliver(presentation, trimmed(channel), context);
		if (refusal != null) {
			return refusal;
		}
		return describe(presentation, points);
	}

	/**
	 * The computed data as a chart or a table, and back to the model what was drawn and what the
	 * view may not carry (see {@link ChartData#of}).
	 */
	private String presentData(Object result, String expression, PresentAs as, ChartSpec chart, String title, String channel,
			ReadFilter readFilter, ToolContext context) {
		// Data already carries its labels and numbers; object functions are refused rather than
		// silently ignored.
		if (chart != null && (!trimmed(chart.label()).isEmpty() || !trimmed(chart.value()).isEmpty())) {
			return "Nothing was presented: 'label' and 'value' are functions of one object, and this query computed "
				+ "data, whose labels and numbers are already there. Pass chart={kind} only, or nothing for a whole "
				+ "Chart.js configuration.";
		}
		// Without a kind, data is drawn as a bar chart.
		ChartKind kind = chart == null || chart.kind() == null ? ChartKind.BAR : chart.kind();
		ChartData data;
		Presentation presentation;
		String heading = title.isEmpty() ? null : title;
		try {
			data = ChartData.of(result, kind, heading, readFilter);
			presentation = Presentation.data(as != null ? as : PresentAs.CHART, data, heading, expression);
		} catch (IllegalArgumentException ex) {
			return "Nothing was presented: " + ex.getMessage();
		}
		// Checked after building, since ChartData.of applies the read filter and may leave every
		// series empty, e.g. when all labelled objects are unreadable.
		if (data.series().stream().allMatch(series -> series.values().isEmpty())) {
			return "Nothing was presented: the data holds no value the user may see. Tell the user.";
		}
		String refusal = deliver(presentation, channel, context);
		if (refusal != null) {
			return refusal;
		}
		return describeData(presentation, data);
	}

	/**
	 * Why this tool cannot show anything in the given context.
	 * 
	 * @return {@code null} when a view can be shown, else the reason the tool is unavailable.
	 */
	protected String noPlaceToShow(ToolExecutionContext context) {
		// Default: always available; subclasses return a reason when the context has no page to
		// show into.
		return null;
	}

	/**
	 * Carry the view to the page, or explain in the model's language why it cannot be shown.
	 * 
	 * @param channel
	 *        The named page channel, or an empty string when none was given.
	 * @return {@code null} when the view reached the page, the answer to return otherwise.
	 */
	protected abstract String deliver(Presentation presentation, String channel, ToolContext context);

	/** What was presented, described back to the model. */
	private static String describe(Presentation presentation, List<Presentation.Point> points) {
		List<TLObject> objects = presentation.objects();
		StringBuilder rows = new StringBuilder();
		// Only the first MAX_LISTED (50) rows are told to the model; e.g. 73 objects list 50 and
		// end with "... and 23 more".
		int listed = Math.min(objects.size(), MAX_LISTED);
		for (int n = 0; n < listed; n++) {
			if (n > 0) {
				rows.append('\n');
			}
			if (points.isEmpty()) {
				rows.append(ReadFilter.labelled(objects.get(n)));
			} else {
				// Points were computed from the same object list, so index n matches
				// objects.get(n).
				Presentation.Point point = points.get(n);
				// Called for its effect only; the return value is not used.
				ReadFilter.shown(point.object());
				rows.append(ReadFilter.withId(point.label() + ": " + ChartData.number(point.value()),
					ReadFilter.idOf(point.object())));
			}
		}
		if (objects.size() > listed) {
			rows.append("\n... and ").append(objects.size() - listed).append(" more");
		}
		String what = switch (presentation.as()) {
			case FORM -> "The user now sees the form of this object:";
			case CHART -> "The user now sees a " + presentation.chart().kind().name().toLowerCase() + " chart of "
				+ objects.size() + (objects.size() == 1 ? " object" : " objects") + " (label: value):";
			default -> "The user now sees a table of " + objects.size() + (objects.size() == 1 ? " object:" : " objects:");
		};
		return what
			+ "\n" + ReadFilter.marked("present", rows.toString())
			+ "\nDo not repeat these as a table. Say in one or two sentences what the user sees.";
	}

	/**
	 * A computed chart back to the model - what was drawn, and what the view may not carry.
	 */
	private static String describeData(Presentation presentation, ChartData data) {
		List<String> labels = data.labels();
		List<ChartData.Series> series = data.series();
		StringBuilder rows = new StringBuilder();
		if (data.isTabular()) {
			int listed = Math.min(labels.size(), MAX_LISTED);
			for (int n = 0; n < listed; n++) {
				if (n > 0) {
					rows.append('\n');
				}
				rows.append(labels.get(n)).append(':');
				for (int s = 0; s < series.size(); s++) {
					List<?> values = series.get(s).values();
					// A series shorter than the labels shows "-" for the missing places, as does a
					// non-numeric value.
					Object value = n < values.size() ? values.get(n) : null;
					rows.append(s == 0 ? " " : ", ");
					// Series names are written only when there are several, e.g. "Q1: a 1, b 2"
					// versus "Q1: 3".
					if (series.size() > 1) {
						rows.append(series.get(s).name()).append(' ');
					}
					rows.append(value instanceof Number number ? ChartData.number(number) : "-");
				}
			}
			if (labels.size() > listed) {
				rows.append("\n... and ").append(labels.size() - listed).append(" more");
			}
		} else {
			// Non-tabular data has coordinates of its own, so only the point count per series is
			// told.
			for (int s = 0; s < series.size(); s++) {
				if (s > 0) {
					rows.append('\n');
				}
				rows.append(series.get(s).name()).append(": ").append(series.get(s).values().size()).append(" points");
			}
		}
		String shape = labels.size() + (labels.size() == 1 ? " label" : " labels")
			+ (series.size() > 1 ? " in " + series.size() + " series" : "");
		String what;
		if (presentation.as() == PresentAs.TABLE) {
			what = "The user now sees a table of " + shape + ":";
		} else {
			what = "The user now sees a " + data.type() + " chart of " + shape + ":";
		}
		// When ChartData had to leave data out of the view, that note is passed on to the model.
		String cut = data.cut();
		return what
			+ "\n" + ReadFilter.marked("present", rows.toString())
			+ (cut == null ? "" : "\n" + cut)
			+ "\nDo not repeat these as a table. Say in one or two sentences what the user sees.";
	}

	/**
	 * A description of what the query returned, if it is not something to show.
	 * 
	 * @return {@code null} when it is objects, or a sentence for the model's correction.
	 */
	private static String notObjects(Object result) {
		// A null result counts as objects and becomes an empty list, answered as "no object"; a
		// TLObject is one object.
		if (result == null || result instanceof TLObject) {
			return null;
		}
		if (result instanceof Collection<?> many) {
			for (Object element : many) {
				// Null elements are tolerated here and dropped in asObjects; any other non-object
				// element refuses the whole list.
				if (element != null && !(element instanceof TLObject)) {
					return "a list containing " + kindOf(element);
				}
			}
			return null;
		}
		return kindOf(result);
	}

	/**
	 * What a computed value is, in a sentence.
	 */
	private static String kindOf(Object value) {
		if (value instanceof Number) {
			return "a number";
		}
		if (value instanceof CharSequence) {
			return "a text";
		}
		if (value instanceof Map) {
			return "a dictionary";
		}
		// Only reached with a non-null value: notObjects answers null first and skips null
		// elements.
		return "a value of type " + value.getClass().getSimpleName();
	}

	/**
	 * What the query returned, as a list of model objects without {@code null} entries.
	 */
	private static List<TLObject> asObjects(Object result) {
		if (result == null) {
			return List.of();
		}
		if (result instanceof TLObject object) {
			return List.of(object);
		}
		List<TLObject> objects = new ArrayList<>();
		// The cast holds because notObjects returned null, so result is a Collection of TLObject
		// or null entries.
		for (Object element : (Collection<?>) result) {
			if (element != null) {
				objects.add((TLObject) element);
			}
		}
		return objects;
	}

	private static String trimmed(String value) {
		return value == null ? "" : value.trim();
	}

	private static List<String> cleaned(List<String> ids) {
		if (ids == null) {
			return List.of();
		}
		Set<String> result = new LinkedHashSet<>();
		for (String id : ids) {
			// Blank ids are dropped and the rest trimmed before duplicates are removed, so " a"
			// and "a" count once.
			if (id != null && !id.isBlank()) {
				result.add(id.trim());
			}
		}
		return new ArrayList<>(result);
	}

}
