package com.cyrarix.tl.ai.core.tools.present;

import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ReadFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Data that {@link PresentTool present} draws: labels and one or more series of values.
 *
 * <p>
 * Computed data comes as <code>{label: number}</code>, <code>{label: {series: number}}</code>, a
 * list of records <code>[{"label": ..., "a": 1, "b": 2}]</code> or a whole Chart.js configuration
 * <code>{"type": ..., "data": {"labels": [...], "datasets": [...]}}</code>.
 * </p>
 */
public final class ChartData {

	/** The most labels a view carries. */
	static final int MAX_LABELS = 500;

	/**
	 * One series of values.
	 *
	 * @param name
	 *        The name of the series.
	 * @param values
	 *        Its values, in the order of the labels; a point of its own where the data has
	 *        coordinates.
	 */
	public record Series(String name, List<?> values) {/* data holder */}

	private final String _type;

	private final String _title;

	private final List<String> _labels;

	private final List<Series> _series;

	private final boolean _tabular;

	private final String _cut;

	private ChartData(String type, String title, List<String> labels, List<Series> series, boolean tabular,
			String cut) {
		_type = type;
		_title = title;
		_labels = labels;
		_series = series;
		_tabular = tabular;
		_cut = cut;
	}

	/**
	 * Whether a query result is data to draw rather than model objects: a dictionary, or a list of
	 * dictionaries.
	 */
	public static boolean isData(Object result) {
		if (result instanceof Map<?, ?>) {
			return true;
		}
		if (result instanceof Collection<?> many && !many.isEmpty()) {
			return many.stream().allMatch(element -> element instanceof Map<?, ?>);
		}
		return false;
	}

	/**
	 * The data of a query result, with labels the user may not read left out.
	 *
	 * @throws IllegalArgumentException
	 *         if the result has none of the shapes of data.
	 */
	public static ChartData of(Object result, ChartKind kind, String title, ReadFilter readFilter) {
		String type = kind.name().toLowerCase(Locale.ROOT);
		if (result instanceof Map<?, ?> map && map.get("data") instanceof Map<?, ?> data
			&& data.get("datasets") instanceof Collection<?>) {
			return ofChartJs(map, data, type, title, readFilter);
		}
		Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
		Set<String> names = new LinkedHashSet<>();
		String single = title == null ? "value" : title;
		if (result instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (!visible(entry.getKey(), readFilter)) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<>();
				if (entry.getValue() instanceof Map<?, ?> inner) {
					inner.forEach((name, value) -> row.put(text(name), value));
				} else {
					row.put(single, entry.getValue());
				}
				names.addAll(row.keySet());
				rows.put(text(entry.getKey()), row);
			}
		} else if (result instanceof Collection<?> records) {
			for (Object element : records) {
				Map<?, ?> record = (Map<?, ?>) element;
				Object label = record.containsKey("label") ? record.get("label") : null;
				Map<String, Object> row = new LinkedHashMap<>();
				for (Map.Entry<?, ?> field : record.entrySet()) {
					if (label == null && !(field.getValue() instanceof Number)) {
						label = field.getValue();
					} else if (!"label".equals(field.getKey())) {
						row.put(text(field.getKey()), field.getValue());
					}
				}
				if (visible(label, readFilter)) {
					names.addAll(row.keySet());
					rows.put(text(label), row);
				}
			}
		} else {
			throw new IllegalArgumentException("the query computed no data: return {label: number}, "
				+ "{label: {series: number}}, a list of records or a whole Chart.js configuration.");
		}
		List<String> labels = new ArrayList<>(rows.keySet());
		String cut = null;
		if (labels.size() > MAX_LABELS) {
			cut = "Only the first " + MAX_LABELS + " of " + labels.size() + " labels are shown.";
			labels = labels.subList(0, MAX_LABELS);
		}
		List<Series> series = new ArrayList<>();
		for (String name : names) {
			List<Object> values = new ArrayList<>();
			for (String label : labels) {
				Object value = rows.get(label).get(name);
				if (value != null && !(value instanceof Number)) {
					throw new IllegalArgumentException("the value of '" + name + "' for '" + label + "' is '" + value
						+ "', which is not a number.");
				}
				values.add(value);
			}
			series.add(new Series(name, values));
		}
		return new ChartData(type, title, List.copyOf(labels), series, true, cut);
	}

	private static ChartData ofChartJs(Map<?, ?> config, Map<?, ?> data, String type, String title,
			ReadFilter readFilter) {
		List<String> labels = new ArrayList<>();
		List<Integer> kept = new ArrayList<>();
		if (data.get("labels") instanceof Collection<?> given) {
			int n = 0;
			for (Object label : given) {
				if (visible(label, readFilter)) {
					labels.add(text(label));
					kept.add(n);
				}
				n++;
			}
		}
		boolean tabular = true;
		List<Series> series = new ArrayList<>();
		for (Object element : (Collection<?>) data.get("datasets")) {
			if (!(element instanceof Map<?, ?> dataset) || !(dataset.get("data") instanceof List<?> values)) {
				throw new IllegalArgumentException("each dataset of the Chart.js configuration needs a 'data' list.");
			}
			List<Object> shown = new ArrayList<>();
			boolean numbers = values.stream().allMatch(value -> value == null || value instanceof Number);
			if (numbers && data.get("labels") instanceof Collection<?> all && !all.isEmpty()) {
				for (int index : kept) {
					shown.add(index < values.size() ? values.get(index) : null);
				}
			} else {
				shown.addAll(values);
			}
			tabular &= numbers;
			series.add(new Series(text(dataset.get("label")), shown));
		}
		Object chartType = config.get("type");
		return new ChartData(chartType == null ? type : text(chartType), title, List.copyOf(labels), series, tabular,
			null);
	}

	/** A chart of one series of values, one per object. */
	public static ChartData ofPoints(ChartKind kind, String title, List<String> labels, List<Number> values,
			List<TLObject> objects) {
		return new ChartData(kind.name().toLowerCase(Locale.ROOT), title, List.copyOf(labels),
			List.of(new Series(title == null ? "value" : title, List.copyOf(values))), true, null);
	}

	private static boolean visible(Object label, ReadFilter readFilter) {
		return !(label instanceof TLObject object) || readFilter.canRead(object);
	}

	/** A label as text: an object by its label, nothing as the empty text. */
	public static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof TLObject object) {
			return MetaLabelProvider.INSTANCE.getLabel(object);
		}
		return String.valueOf(value);
	}

	/** A number without needless decimals: 3 rather than 3.0. */
	public static String number(Number value) {
		if (value == null) {
			return "-";
		}
		if ((value instanceof Double || value instanceof Float) && Double.isFinite(value.doubleValue())
			|| value instanceof BigDecimal) {
			BigDecimal decimal = new BigDecimal(value.toString()).stripTrailingZeros();
			return decimal.scale() <= 0 ? decimal.toBigInteger().toString() : decimal.toPlainString();
		}
		return value.toString();
	}

	/** Whether the data has one number per label and series, so that it fits a table. */
	public boolean isTabular() {
		return _tabular;
	}

	/** The labels. */
	public List<String> labels() {
		return _labels;
	}

	/** The series. */
	public List<Series> series() {
		return _series;
	}

	/** The Chart.js type of the chart, such as <code>bar</code>. */
	public String type() {
		return _type;
	}


	/** What the view had to leave out, as a note for the model, or <code>null</code>. */
	public String cut() {
		return _cut;
	}

}
