package com.cyrarix.tl.ai.core.tools.present;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.search.expr.query.QueryExecutor;
import com.cyrarix.tl.ai.core.tools.script.QueryLanguage;
import com.cyrarix.tl.ai.core.tools.script.TLScriptExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * What the {@link PresentTool} carries to the user.
 * 
 * Model objects are shown as a form, a table or a chart. A chart of objects needs TL-Script
 * functions of one object for its label and its value; they are compiled when the presentation is
 * created, before anything reaches the page.
 * 
 * Computed data carries no objects and is shown as a chart or a table.
 */
public final class Presentation {

	/**
	 * One object of a chart and what it plots.
	 * 
	 * @param object
	 *        The object, so the user can open it.
	 * @param label
	 *        What the label function returned, as text.
	 * @param value
	 *        What the value function returned, {@code 0} when it returned nothing.
	 */
	public record Point(TLObject object, String label, Number value) {
	}

	private final PresentAs _as;

	private final List<TLObject> _objects;

	private final String _title;

	private final String _query;

	private final ChartSpec _chart;

	private final QueryExecutor _labelFunction;

	private final QueryExecutor _valueFunction;

	private final ChartData _data;

	private Presentation(PresentAs as, List<TLObject> objects, String title, String query, ChartSpec chart,
			QueryExecutor labelFunction, QueryExecutor valueFunction, ChartData data) {
		_as = as;
		// The list is copied immutably, so later changes to the caller's list do not alter what is
		// shown.
		_objects = List.copyOf(objects);
		_title = title;
		_query = query;
		_chart = chart;
		_labelFunction = labelFunction;
		_valueFunction = valueFunction;
		_data = data;
	}

	/**
	 * A presentation without functions: a form or a table.
	 * 
	 * @param query
	 *        The expression the model wrote, or {@code null}.
	 */
	public static Presentation of(PresentAs as, List<TLObject> objects, String title, String query) {
		if (as == PresentAs.CHART) {
			throw new IllegalArgumentException("A chart needs a ChartSpec, see chart(...).");
		}
		// Same rule PresentTool checks first; this keeps it for any other caller.
		if (as == PresentAs.FORM && objects.size() != 1) {
			throw new IllegalArgumentException("A form shows exactly one object, not " + objects.size() + ".");
		}
		return new Presentation(as, objects, title, query, null, null, null, null);
	}

	/**
	 * A chart of objects: compile the label and then the value function, or refuse.
	 */
	public static Presentation chart(List<TLObject> objects, ChartSpec chart, String title, String query) {
		// Label is compiled before value, so when both are wrong the label error is the one
		// reported.
		QueryExecutor label = function("label", chart.label());
		QueryExecutor value = function("value", chart.value());
		return new Presentation(PresentAs.CHART, objects, title, query, chart, label, value, null);
	}

	/**
	 * Computed data as a chart or a table.
	 */
	public static Presentation data(PresentAs as, ChartData data, String title, String query) {
		switch (as) {
			case FORM -> throw new IllegalArgumentException(
				"a FORM shows one object, and the query computed data. Use CHART or TABLE.");
			case TABLE -> {
				// A TABLE needs one label per row with numbers; data with its own coordinates can
				// only be a chart.
				if (!data.isTabular()) {
					throw new IllegalArgumentException("a TABLE shows a label and numbers per row, and this chart's "
						+ "points have coordinates of their own. Use CHART.");
				}
			}
			default -> {
				// A chart shows any data.
			}
		}
		// Data presentations hold no objects, so objects() is empty and points() is empty too.
		return new Presentation(as, List.of(), title, query, null, null, null, data);
	}

	private static QueryExecutor function(String name, String source) {
		if (source == null || source.isBlank()) {
			throw new IllegalArgumentException("The chart has no " + name + " function. Pass a TL-Script function of "
				+ "one object, e.g. e -> $e.get(`module:Type#attribute`).");
		}
		try {
			// Compiling now rather than when drawing means a bad function is refused before
			// anything reaches the page.
			return TLScriptExecutor.compileReadOnly(source);
		} catch (TLScriptExecutor.NotReadOnly ex) {
			throw new IllegalArgumentException("The chart's " + name + " function: " + ex.getMessage(), ex);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("The chart's " + name + " function does not compile: "
				+ QueryLanguage.withReadingHelp(ex.getMessage()), ex);
		}
	}

	/** Whether this presents computed data instead of model objects. */
	public boolean isData() {
		return _data != null;
	}

	public PresentAs as() {
		return _as;
	}

	public List<TLObject> objects() {
		return _objects;
	}

	public String title() {
		return _title;
	}

	/** The TL-Script expression that produced what is shown, or {@code null}. */
	public String query() {
		return _query;
	}

	/** The chart's functions, or {@code null} unless this is a chart of objects. */
	public ChartSpec chart() {
		return _chart;
	}

	/**
	 * The chart, drawn: the computed data as it stands, the model objects as labelled points.
	 * 
	 * @return {@code null} for a form or a table of objects.
	 */
	public ChartData chartData() {
		if (_data != null) {
			return _data;
		}
		if (_chart == null) {
			return null;
		}
		// Points are evaluated again on each call; the functions run once per object per call.
		List<Point> points = points();
		List<String> labels = new ArrayList<>(points.size());
		List<Number> values = new ArrayList<>(points.size());
		List<TLObject> objects = new ArrayList<>(points.size());
		for (Point point : points) {
			labels.add(point.label());
			values.add(point.value());
			objects.add(point.object());
		}
		return ChartData.ofPoints(_chart.kind(), _title, labels, values, objects);
	}

	/**
	 * The data points of a chart, each object labelled and valued.
	 * 
	 * @return Empty unless this is a chart of objects.
	 * @throws IllegalArgumentException
	 *         When a function fails on some object, or the value function does not return a number.
	 */
	public List<Point> points() {
		if (_chart == null) {
			return List.of();
		}
		List<Point> result = new ArrayList<>(_objects.size());
		for (int n = 0; n < _objects.size(); n++) {
			TLObject object = _objects.get(n);
			Object label = apply("label", _labelFunction, object, n);
			Object value = apply("value", _valueFunction, object, n);
			// A null value is allowed and plotted as 0; anything else non-numeric stops the chart.
			if (value != null && !(value instanceof Number)) {
				throw new IllegalArgumentException("The chart's value function returned '" + value + "' for object "
					+ (n + 1) + ", which is not a number.");
			}
			result.add(new Point(object, ChartData.text(label), value == null ? 0 : (Number) value));
		}
		return result;
	}

	private static Object apply(String name, QueryExecutor function, TLObject object, int index) {
		try {
			return TLScriptExecutor.evaluate(function, object);
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException(
				"The chart's " + name + " function failed on object " + (index + 1) + ": "
					+ TLScriptExecutor.messageOf(ex),
				ex);
		}
	}

	@Override
	public String toString() {
		if (_data != null) {
			return _as.name().toLowerCase() + " of data (" + _data.labels().size() + " label(s))";
		}
		return _as.name().toLowerCase() + " of " + _objects.size() + " object(s)";
	}

}
