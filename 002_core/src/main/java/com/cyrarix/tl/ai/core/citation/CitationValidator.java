package com.cyrarix.tl.ai.core.citation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.tl.ai.tool.api.json.JsonTree;

/**
 * Checks the citation markers {@code [n]} of an answer against the sources that the run declared
 * and actually read.
 *
 * <p>
 * A marker stays only if a declaration claims its number and the declared id occurs as a whole
 * token in what the run read (the evidence). Kept markers are numbered from 1 in the order of the
 * text; the others are removed with the space before them. Code is never rewritten. An answer
 * without declarations is left as it is: its brackets belong to the source's own notation.
 * </p>
 */
public final class CitationValidator {

	/** The shortest passage that counts as a quote. */
	public static final int MIN_PASSAGE = 20;

	private static final Pattern MARKER = Pattern.compile("\\s*\\[(\\d+)\\]");

	/** Fenced code blocks and inline code. */
	private static final Pattern CODE = Pattern.compile("```[\\s\\S]*?(?:```|\\z)|`[^`\\n]*`");

	/** A Markdown link, with an optional title; images are not links. */
	private static final Pattern LINK = Pattern.compile("(?<!!)\\[([^\\]\\n]*)\\]\\(\\s*<?((?:[^()\\s>]|\\([^()\\s>]*\\))+)>?(?:\\s+\"([^\"]*)\")?\\s*\\)");

	/**
	 * A source that the run declared for a marker, by a {@code cite} call.
	 */
	public record Declaration(int index, String toolName, String toolCallId, String kind, String id, String label,
			String url, String passage) {

		/** A declaration without passage. */
		public Declaration(int index, String toolName, String toolCallId, String kind, String id, String label,
				String url) {
			this(index, toolName, toolCallId, kind, id, label, url, "");
		}
	}

	/**
	 * The checked text and the citations of its markers, in the order of their numbers.
	 */
	public record Result(String text, List<Citation> citations) {
		// Value.
	}

	private CitationValidator() {
		// Utility.
	}

	/**
	 * Checks the markers of the given text against the declarations and the evidence.
	 */
	public static Result validate(String text, List<Declaration> declarations, List<String> evidence) {
		if (declarations == null || declarations.isEmpty()) {
			return new Result(text, List.of());
		}
		String allEvidence = String.join("\n", evidence);
		// The first declaration of a number wins.
		Map<Integer, Declaration> claims = new LinkedHashMap<>();
		for (Declaration declaration : declarations) {
			claims.putIfAbsent(declaration.index(), declaration);
		}
		Map<Integer, Integer> numbers = new LinkedHashMap<>();
		String result = outsideCode(text, prose -> {
			Matcher matcher = MARKER.matcher(prose);
			StringBuilder out = new StringBuilder();
			while (matcher.find()) {
				Integer old;
				try {
					old = Integer.valueOf(matcher.group(1));
				} catch (NumberFormatException ex) {
					old = null;
				}
				Declaration claim = old == null ? null : claims.get(old);
				String replacement;
				if (claim != null && occursAsToken(allEvidence, claim.id())) {
					int number = numbers.computeIfAbsent(old, k -> numbers.size() + 1);
					String space = matcher.group().substring(0, matcher.group().indexOf('['));
					replacement = space + "[" + number + "]";
				} else {
					replacement = "";
				}
				matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(out);
			return out.toString();
		});
		List<Citation> citations = new ArrayList<>();
		numbers.forEach((old, number) -> citations.add(citation(number, claims.get(old), evidence)));
		return new Result(result, citations);
	}

	/**
	 * Checks the links of a report against the given reading list: a link to a source on the list
	 * becomes its text with a marker {@code [n]}, numbered in the order of the text; a link to an
	 * address that was not read keeps only its text. The title of a link is its passage, if it
	 * occurs in what was read of the source or in the evidence.
	 */
	public static Result validate(String markdown, ReadingList read, List<String> evidence) {
		Map<String, Integer> numbers = new LinkedHashMap<>();
		List<Citation> citations = new ArrayList<>();
		String result = outsideCode(markdown, prose -> {
			Matcher matcher = LINK.matcher(prose);
			StringBuilder out = new StringBuilder();
			while (matcher.find()) {
				String label = matcher.group(1);
				ReadSource source = read.find(matcher.group(2));
				String replacement;
				if (source == null) {
					replacement = label;
				} else {
					String key = ReadingList.key(source.reference());
					Integer number = numbers.get(key);
					if (number == null) {
						number = numbers.size() + 1;
						numbers.put(key, number);
						citations.add(citation(number, source, matcher.group(3), evidence));
					}
					replacement = label + "[" + number + "]";
				}
				matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(out);
			return out.toString();
		});
		return new Result(result, citations);
	}

	/**
	 * Checks the given answer against the declarations of the open turn of the log, or else its
	 * last turn, and rewrites every text part of that turn the same way.
	 *
	 * @return The result for the given text.
	 */
	public static Result apply(ConversationLog log, String text) {
		Turn turn = log.currentTurn();
		if (turn == null) {
			List<Turn> turns = log.turns();
			if (turns.isEmpty()) {
				return new Result(text, List.of());
			}
			turn = turns.get(turns.size() - 1);
		}
		List<Declaration> declarations = new ArrayList<>();
		List<String> evidence = new ArrayList<>();
		Map<String, String> kindLabels = new LinkedHashMap<>();
		for (Part part : turn.assistantParts()) {
			if (!(part instanceof Part.ToolCallPart call)) {
				continue;
			}
			Integer marker = CitationMarkers.markerOf(call);
			if (marker != null) {
				Declaration declaration = declaration(marker.intValue(), call);
				if (declaration != null) {
					declarations.add(declaration);
					String kindLabel = argument(call, "kindLabel");
					if (!kindLabel.isEmpty()) {
						kindLabels.put(call.id(), kindLabel);
					}
				}
			} else if (!CitationMarkers.CITE_TOOL.equals(call.toolName()) && call.result() != null) {
				evidence.add(call.result());
			}
		}
		for (Part part : turn.assistantParts()) {
			if (part instanceof Part.TextPart textPart) {
				Result rewritten = labelled(validate(textPart.text(), declarations, evidence), kindLabels);
				turn.updatePart(textPart.id(), textPart.withText(rewritten.text(), rewritten.citations()));
			}
		}
		return labelled(validate(text, declarations, evidence), kindLabels);
	}

	/** The result with the kind labels that the cite calls gave. */
	private static Result labelled(Result result, Map<String, String> kindLabels) {
		List<Citation> citations = new ArrayList<>();
		for (Citation c : result.citations()) {
			String kindLabel = kindLabels.getOrDefault(c.toolCallId(), c.kindLabel());
			citations.add(new Citation(c.index(), c.toolName(), c.toolCallId(), c.kind(), kindLabel, c.id(), c.label(),
				c.url(), c.passage(), c.excerpt(), c.archiveUrl(), c.archivedAt()));
		}
		return new Result(result.text(), citations);
	}

	/**
	 * Replaces each marker {@code [n]} with 1 &le; n &le; {@code count} outside code by the given
	 * replacement.
	 */
	public static String replaceFootnotes(String text, int count, IntFunction<String> replacement) {
		return outsideCode(text, prose -> {
			Matcher matcher = Pattern.compile("\\[(\\d{1,9})\\]").matcher(prose);
			StringBuilder out = new StringBuilder();
			while (matcher.find()) {
				int n = Integer.parseInt(matcher.group(1));
				String value = n >= 1 && n <= count ? replacement.apply(n) : matcher.group();
				matcher.appendReplacement(out, Matcher.quoteReplacement(value));
			}
			matcher.appendTail(out);
			return out.toString();
		});
	}

	private static Declaration declaration(int index, Part.ToolCallPart call) {
		try {
			Map<String, Object> args = JsonTree.parseObject(call.argsJson());
			return new Declaration(index, call.toolName(), call.id(), string(args, "kind"), string(args, "id"),
				string(args, "label"), string(args, "url"), string(args, "passage"));
		} catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	private static String argument(Part.ToolCallPart call, String name) {
		try {
			return string(JsonTree.parseObject(call.argsJson()), name);
		} catch (IOException | RuntimeException ex) {
			return "";
		}
	}

	private static String string(Map<String, Object> args, String name) {
		Object value = args.get(name);
		return value == null ? "" : value.toString();
	}

	private static Citation citation(int number, Declaration claim, List<String> evidence) {
		String passage = confirmed(claim.passage(), evidence);
		String excerpt = passage.isEmpty() ? CitationExcerpt.ofSource(claim.id(), claim.label(), false, evidence)
			: CitationExcerpt.around(passage, evidence);
		return new Citation(number, claim.toolName(), claim.toolCallId(), claim.kind(), claim.kind(), claim.id(),
			claim.label(), claim.url(), passage, excerpt, "", "");
	}

	private static Citation citation(int number, ReadSource source, String title, List<String> evidence) {
		List<String> read = new ArrayList<>(evidence);
		read.add(source.text());
		String passage = confirmed(title, read);
		String label = source.title().isEmpty() ? source.reference() : source.title();
		String excerpt = passage.isEmpty() ? "" : CitationExcerpt.around(passage, read);
		return new Citation(number, "", "", source.kind(), source.kind(), source.reference(), label, source.url(),
			passage, excerpt, source.archiveUrl(), "");
	}

	/** The passage if it is long enough and occurs in the evidence, else {@code ""}. */
	private static String confirmed(String passage, List<String> evidence) {
		if (passage == null || passage.strip().length() < MIN_PASSAGE) {
			return "";
		}
		String words = passage.strip();
		for (String text : evidence) {
			if (Finding.occursIn(text, words)) {
				return words;
			}
		}
		return "";
	}

	/** Whether the id occurs in the text with no letter or digit right before or after it. */
	static boolean occursAsToken(String text, String id) {
		if (id == null || id.isEmpty()) {
			return false;
		}
		int from = 0;
		while (true) {
			int at = text.indexOf(id, from);
			if (at < 0) {
				return false;
			}
			int end = at + id.length();
			boolean before = at == 0 || !Character.isLetterOrDigit(text.charAt(at - 1));
			boolean after = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
			if (before && after) {
				return true;
			}
			from = at + 1;
		}
	}

	/** Applies the given rewrite to the parts of the text outside code. */
	private static String outsideCode(String text, java.util.function.UnaryOperator<String> rewrite) {
		Matcher code = CODE.matcher(text);
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (code.find()) {
			out.append(rewrite.apply(text.substring(last, code.start()))).append(code.group());
			last = code.end();
		}
		out.append(rewrite.apply(text.substring(last)));
		return out.toString();
	}
}
