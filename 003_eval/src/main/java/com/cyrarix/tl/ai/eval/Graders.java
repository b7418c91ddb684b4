package com.cyrarix.tl.ai.eval;

import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.tools.present.ChartData;
import com.cyrarix.tl.ai.core.tools.present.Presentation;
import com.cyrarix.tl.ai.core.tools.script.TLScriptExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Grades a run's tool calls, its answer's sources and the data it left behind.
 */
public final class Graders {

	/** A Markdown link to an http(s) address, with an optional title after the address. */
	private static final Pattern LINK = Pattern.compile("\\[[^\\]]*\\]\\((https?://(?:[^\\s()]|\\([^\\s()]*\\))+)(?:\\s+\"[^\"]*\")?\\)");

	private Graders() {
		// Static only.
	}

	/**
	 * Whether the run called each required tool, none of the forbidden ones, and no more tools
	 * than the cap. The order of the calls does not matter.
	 */
	public static Verdict grade(ToolSequence expectation_, List<String> calls_) {
		String label = labelOf(expectation_, ToolSequence.TAG_NAME);
		List<String> required = names(expectation_.getRequired());
		List<String> forbidden = names(expectation_.getForbidden());
		int maxCalls = expectation_.getMaxCalls();
		if (required.isEmpty() && forbidden.isEmpty() && maxCalls <= 0) {
			return Verdict.fail(label, "The tool-sequence asserts nothing: no required, no forbidden tool, no max-calls.");
		}
		List<String> problems = new ArrayList<>();
		List<String> missing = required.stream().filter(name -> !wasCalled(name, calls_)).toList();
		if (!missing.isEmpty()) {
			problems.add("did not call " + missing);
		}
		List<String> calledForbidden = calls_.stream()
			.filter(call -> forbidden.stream().anyMatch(name -> bare(name).equals(bare(call))))
			.distinct().toList();
		if (!calledForbidden.isEmpty()) {
			problems.add("called the forbidden " + calledForbidden);
		}
		if (maxCalls > 0 && calls_.size() > maxCalls) {
			problems.add("made " + calls_.size() + " tool calls, at most " + maxCalls);
		}
		if (problems.isEmpty()) {
			return Verdict.pass(label, "called " + calls_);
		}
		return Verdict.fail(label, String.join("; ", problems) + " (called " + calls_ + ")");
	}

	/**
	 * Whether the tool was called: a qualified name ({@code server.tool} or {@code server__tool})
	 * matches the bare name the model calls.
	 */
	public static boolean wasCalled(String name_, List<String> calls_) {
		String bare = bare(name_);
		return calls_.stream().anyMatch(call -> bare(call).equals(bare));
	}

	private static String bare(String name_) {
		String name = name_.strip();
		int dot = name.lastIndexOf('.');
		int underscores = name.lastIndexOf("__");
		return name.substring(Math.max(dot < 0 ? 0 : dot + 1, underscores < 0 ? 0 : underscores + 2));
	}

	private static List<String> names(List<String> list_) {
		return list_.stream().map(String::strip).filter(name -> !name.isEmpty()).toList();
	}

	/**
	 * Runs the expression read-only and compares its printed value with the expected one.
	 */
	public static Verdict grade(KbQuery expectation_) {
		String label = labelOf(expectation_, KbQuery.TAG_NAME);
		TLScriptExecutor.ExecutionResult result = TLScriptExecutor.executeReadOnly(expectation_.getExpression());
		if (!result.isSuccess()) {
			return Verdict.fail(label, "the query failed: " + result.getErrorMessage());
		}
		return compare(label, expectation_.getExpected(), render(result.getResult()));
	}

	/**
	 * Whether the run's last presentation has the expected shape, and the expression, applied to
	 * what it showed (the objects, or for a chart the values by label), prints the expected value.
	 */
	public static Verdict grade(Presented expectation_, List<Presentation> shown_) {
		String label = labelOf(expectation_, Presented.TAG_NAME);
		if (shown_.isEmpty()) {
			return Verdict.fail(label, "the run presented nothing");
		}
		Presentation last = shown_.get(shown_.size() - 1);
		if (expectation_.getAs() != null && last.as() != expectation_.getAs()) {
			return Verdict.fail(label, "presented as " + last.as() + ", not as " + expectation_.getAs());
		}
		ChartData data = last.chartData();
		if (expectation_.getChartKind() != null
			&& (data == null || !expectation_.getChartKind().name().equalsIgnoreCase(data.type()))) {
			return Verdict.fail(label, "presented a " + (data == null ? "view without chart" : data.type() + " chart")
				+ ", not a " + expectation_.getChartKind() + " chart");
		}
		Object value = last.objects();
		if (data != null) {
			Map<String, Object> byLabel = new LinkedHashMap<>();
			List<?> values = data.series().isEmpty() ? List.of() : data.series().get(0).values();
			for (int n = 0; n < data.labels().size(); n++) {
				byLabel.put(data.labels().get(n), n < values.size() ? values.get(n) : null);
			}
			value = byLabel;
		}
		Object result;
		try {
			result = TLScriptExecutor.compileReadOnly(expectation_.getExpression()).execute(value);
		} catch (RuntimeException ex) {
			return Verdict.fail(label, "the expression failed on what was shown: " + ex.getMessage());
		}
		return compare(label, expectation_.getExpected(), render(result));
	}

	static Verdict compare(String label_, String expected_, String produced_) {
		if (expected_.strip().equals(produced_.strip())) {
			return Verdict.pass(label_, "produced '" + produced_ + "'");
		}
		return Verdict.fail(label_, "expected '" + expected_ + "' but produced '" + produced_ + "'");
	}

	/**
	 * A value as text: a whole number without a decimal point, an object by its label, a
	 * collection as a bracketed list, {@code null} as {@code "null"}.
	 */
	public static String render(Object value_) {
		if (value_ == null) {
			return "null";
		}
		if (value_ instanceof Number number) {
			double asDouble = number.doubleValue();
			if (asDouble == Math.rint(asDouble) && !Double.isInfinite(asDouble) && Math.abs(asDouble) < 1e15) {
				return Long.toString((long) asDouble);
			}
			return value_.toString();
		}
		if (value_ instanceof TLObject object) {
			return MetaLabelProvider.INSTANCE.getLabel(object);
		}
		if (value_ instanceof Map<?, ?> map) {
			return map.entrySet().stream().map(e -> render(e.getKey()) + "=" + render(e.getValue()))
				.collect(Collectors.joining(", "));
		}
		if (value_ instanceof Collection<?> many) {
			return many.stream().map(Graders::render).collect(Collectors.joining(", ", "[", "]"));
		}
		return value_.toString();
	}

	/**
	 * Whether the answer cites enough sources from enough hosts, and links no page that the run
	 * did not read.
	 */
	public static Verdict gradeCitations(CitationExpectation expectation_, RunAnswer answer_) {
		String label = labelOf(expectation_, CitationExpectation.TAG_NAME);
		List<Citation> citations = answer_.citations();
		Set<String> hosts = new LinkedHashSet<>();
		Set<String> read = new LinkedHashSet<>();
		for (Citation citation : citations) {
			String host = host(citation.url());
			if (host != null) {
				hosts.add(host);
			}
			read.add(normal(citation.url()));
		}
		List<String> unread = new ArrayList<>();
		Matcher link = LINK.matcher(answer_.rawAnswer() == null ? "" : answer_.rawAnswer());
		while (link.find()) {
			String url = link.group(1);
			if (!read.contains(normal(url)) && !unread.contains(url)) {
				unread.add(url);
			}
		}

		List<String> problems = new ArrayList<>();
		if (citations.size() < expectation_.getMinSources()) {
			problems.add("cites " + citations.size() + " sources, at least " + expectation_.getMinSources() + " required");
		}
		if (hosts.size() < expectation_.getMinDomains()) {
			problems.add("cites " + hosts.size() + " hosts " + hosts + ", at least " + expectation_.getMinDomains()
				+ " required");
		}
		if (unread.size() > expectation_.getMaxUnreadLinks()) {
			problems.add("links " + unread.size() + " pages it did not read, at most "
				+ expectation_.getMaxUnreadLinks() + ": " + unread);
		}
		if (problems.isEmpty()) {
			return Verdict.pass(label,
				citations.size() + " sources from " + hosts.size() + " hosts, " + unread.size() + " unread links");
		}
		return Verdict.fail(label, String.join("; ", problems));
	}

	private static String host(String url_) {
		try {
			String host = URI.create(url_).getHost();
			if (host == null) {
				return null;
			}
			host = host.toLowerCase(Locale.ROOT);
			return host.startsWith("www.") ? host.substring(4) : host;
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	private static String normal(String url_) {
		String url = url_ == null ? "" : url_.strip();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * The expectation's label, or the name of its kind.
	 */
	static String labelOf(Expectation expectation_, String kind_) {
		String label = expectation_.getLabel();
		return label == null || label.isBlank() ? kind_ : label;
	}

}
