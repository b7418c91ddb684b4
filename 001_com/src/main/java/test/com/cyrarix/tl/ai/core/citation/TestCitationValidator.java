package test.com.cyrarix.tl.ai.core.citation;

import com.cyrarix.tl.ai.core.citation.CitationMarkers;
import com.cyrarix.tl.ai.core.citation.CitationValidator;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.SeenUrls;
import com.cyrarix.tl.ai.core.session.Citation;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.session.persist.ConversationLogSerializer;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import junit.framework.TestCase;

/**
 * The validator keeps only markers whose cite id appears as a whole token in the turn's evidence.
 * Kept markers are renumbered from 1 in text order, unclaimed ones are stripped with their leading
 * space, and code spans are never touched. Turns without any declaration are left as they are.
 */
public class TestCitationValidator extends TestCase {

	// ------------------------------------------------------------------------------------------
	//  Basic cases
	// ------------------------------------------------------------------------------------------

	/** A marker without a matching cite is removed, and its citation does not gain a number. */
	public void testInventedIdDropped() {
		CitationValidator.Result result = CitationValidator.validate(
			"Alpha [1]. Beta [2].",
			List.of(decl(1, "invented", "https://no.example"), decl(2, "https://ok.example/a", "https://ok.example/a")),
			List.of("fetched https://ok.example/a with title A"));

		// "[1]" names an id missing from the evidence and is removed; "[2]" survives and becomes
		// 1, because numbering restarts in text order.
		assertEquals("Alpha. Beta [1].", result.text());
		assertEquals(1, result.citations().size());
		assertEquals("https://ok.example/a", result.citations().get(0).id());
		assertEquals(1, result.citations().get(0).index());
	}

	/** An id that matches the evidence is kept. */
	public void testValidKept() {
		// An empty url is allowed; the id alone is matched against the evidence.
		CitationValidator.Result result = CitationValidator.validate(
			"Fact [1].",
			List.of(decl(1, "INV-12", "")),
			List.of("invoice INV-12 amount 12.00"));

		assertEquals("Fact [1].", result.text());
		assertEquals(List.of("INV-12"), result.citations().stream().map(Citation::id).toList());
	}

	/** Numbers arrive in text order - gaps and declaration order are irrelevant. */
	public void testRenumbering() {
		CitationValidator.Result result = CitationValidator.validate(
			"Second [2] then first [1] then second again [2].",
			List.of(
				decl(1, "https://one.example", "https://one.example"),
				decl(2, "https://two.example", "https://two.example")),
			List.of("one https://one.example two https://two.example"));

		// [2] comes first in the text and so becomes 1; both of its occurrences get the same new
		// number.
		assertEquals("Second [1] then first [2] then second again [1].", result.text());
		assertEquals("https://two.example", result.citations().get(0).id());
		assertEquals("https://one.example", result.citations().get(1).id());
	}

	/** No cite declarations and no markers: the text is untouched. */
	public void testNoneAtAll() {
		CitationValidator.Result result = CitationValidator.validate(
			"Just a sentence.", List.of(), List.of("unused"));

		assertEquals("Just a sentence.", result.text());
		assertTrue(result.citations().isEmpty());
	}

	/**
	 * A turn without cite declarations for its own produces no citation - and therefore no markers
	 * of its own. Anything that looks like one belongs to the source's own numbering.
	 */
	public void testUndeclaredMarkersSurvive() {
		String answer =
			"Zeile A: werte[0] und werte[1] und werte[2].\n" + "Zeile B: siehe Fussnote [1] und [2].";

		// With no declarations, the validator rewrites nothing, including ordinary array syntax
		// and footnotes.
		CitationValidator.Result result = CitationValidator.validate(answer, List.of(), List.of("evidence"));

		assertEquals(answer, result.text());
	}

	/** A turn that does cite strips what it cannot attribute. */
	public void testUnclaimedMarkerIsStrippedInACitingTurn() {
		CitationValidator.Result result = CitationValidator.validate(
			"Fact [1] and an invented [7].",
			List.of(decl(1, "INV-12", "")),
			List.of("invoice INV-12"));

		// Once any declaration exists, every unclaimed bracket number outside code is stripped,
		// including [7], which was never declared.
		assertEquals("Fact [1] and an invented.", result.text());
	}

	/**
	 * A bracketed number too long for a marker is stripped like an unclaimed one, and replacing
	 * footnotes leaves it.
	 */
	public void testOverlongNumberIsNoMarker() {
		CitationValidator.Result result = CitationValidator.validate("Fact [1] of order [12345678901].",
			List.of(decl(1, "INV-12", "")), List.of("invoice INV-12"));

		assertEquals("Fact [1] of order.", result.text());
		assertEquals("Fact (1) of order [12345678901].",
			CitationValidator.replaceFootnotes("Fact [1] of order [12345678901].", 1, n -> "(" + n + ")"));
	}

	/**
	 * An address with parentheses counts whole: a page's link to it makes it seen, and a report's
	 * link to the page read there cites it.
	 */
	public void testAddressWithParentheses() {
		String page = "https://en.example.org/wiki/Pump_(device)";
		SeenUrls seen = new SeenUrls();
		seen.addAllShownIn("See [the pump](" + page + ").");
		assertTrue(seen.contains(page));

		ReadingList read = new ReadingList();
		read.add(new ReadSource("web", page, "Pump", page, "A pump moves fluids.", "", Instant.now()));
		CitationValidator.Result result = CitationValidator.validate("See [the pump](" + page + ").", read, List.of());
		assertEquals("See the pump[1].", result.text());
	}

	// ------------------------------------------------------------------------------------------
	//  Code is never rewritten
	// ------------------------------------------------------------------------------------------

	/** Even in a citing turn, brackets inside code are kept. */
	public void testCodeKeepsItsBracketsInACitingTurn() {
		// Inline backticks and fenced blocks are skipped even when the turn cites; werte[7] would
		// otherwise be stripped as unclaimed.
		CitationValidator.Result result = CitationValidator.validate(
			"Fact [1]. Inline `werte[7]` and:\n```java\nint a = werte[7];\n```",
			List.of(decl(1, "INV-12", "")),
			List.of("invoice INV-12"));

		assertEquals(
			"Fact [1]. Inline `werte[7]` and:\n```java\nint a = werte[7];\n```",
			result.text());
	}

	/** Nothing inside a fenced block and nothing inside inline code is touched. */
	public void testCodeIsNeverRewritten() {
		String answer =
			"Kept [1].\n" +
			"Inline `werte[1]` and `werte[2]`.\n" +
			"```java\n" +
			"int a = werte[1];\n" +
			"int b = werte[2];\n" +
			"```\n" +
			"Tail [2].";

		// Declaration 2 fails the evidence check, so Tail [2] is stripped, but the same digits
		// inside code stay.
		CitationValidator.Result result = CitationValidator.validate(
			answer,
			List.of(
				decl(1, "https://ok.example/a", "https://ok.example/a"),
				decl(2, "invented", "")),
			List.of("body of https://ok.example/a"));

		assertEquals(
			"Kept [1].\n" +
			"Inline `werte[1]` and `werte[2]`.\n" +
			"```java\n" +
			"int a = werte[1];\n" +
			"int b = werte[2];\n" +
			"```\n" +
			"Tail.",
			result.text());
		assertEquals(1, result.citations().size());
	}

	// ------------------------------------------------------------------------------------------
	//  The strip must not leave debris behind
	// ------------------------------------------------------------------------------------------

	/** Removing a marker removes the space before it as well. */
	public void testStrippingLeavesNoStraySpace() {
		// The marker is removed along with the space before it, leaving "Alpha." rather than
		// "Alpha ." and "Beta gamma" with a single space.
		CitationValidator.Result result = CitationValidator.validate(
			"Alpha [1]. Beta [1] gamma.",
			List.of(decl(1, "invented", "")),
			List.of("nothing matching"));

		assertEquals("Alpha. Beta gamma.", result.text());
		assertTrue(result.citations().isEmpty());
	}

	// ------------------------------------------------------------------------------------------
	//  Evidence matching
	// ------------------------------------------------------------------------------------------

	/** The evidence is one string for the whole turn and the id is matched as a token. */
	public void testEvidenceMatchesWholeTokens() {
		// "7" is a substring of many longer numbers.
		CitationValidator.Result result = CitationValidator.validate(
			"Fact [1].",
			List.of(decl(1, "7", "")),
			List.of("total 700 EUR, 17 items"));

		assertEquals("Fact.", result.text());
		assertTrue(result.citations().isEmpty());

		// And the same number on its own survives.
		CitationValidator.Result hit = CitationValidator.validate(
			"Fact [1].",
			List.of(decl(1, "7", "")),
			List.of("invoice id 7, total 700 EUR"));

		assertEquals("Fact [1].", hit.text());
		assertEquals(1, hit.citations().size());
	}

	/** Two declarations claiming one number: the first wins, the second neither removes nor renumbers it. */
	public void testCollidingClaimsKeepTheFirst() {
		// Both declarations claim 1. The first one is kept, and the second neither removes the
		// marker nor takes another number.
		CitationValidator.Result result = CitationValidator.validate(
			"Only [1].",
			List.of(
				new CitationValidator.Declaration(1, "cite", "call-a", "web", "https://a.example", "A", "https://a.example"),
				new CitationValidator.Declaration(1, "cite", "call-b", "web", "https://b.example", "B", "https://b.example")),
			List.of("https://a.example and https://b.example"));

		assertEquals("Only [1].", result.text());
		assertEquals(1, result.citations().size());
		assertEquals("https://a.example", result.citations().get(0).id());
	}

	// ------------------------------------------------------------------------------------------
	//  Application to log and text
	// ------------------------------------------------------------------------------------------

	/** Applying to the log rewrites every text part of the turn. */
	public void testApplyRewritesEveryText() {
		ConversationLog log = new ConversationLog();
		Turn turn = log.startTurn();
		Instant now = Instant.parse("2026-04-01T10:00:00Z");

		// A text part before the cite calls - its unclaimed marker is stripped as well.
		turn.addAssistantPart(new Part.TextPart("t0", now, "Vorab [2] schon erwaehnt."));

		turn.addAssistantPart(Part.ToolCallPart
			.started("t1", now, "webFetch", "{}", ToolMode.READ)
			.completed("body https://ok.example/a", Duration.ZERO));
		turn.addAssistantPart(Part.ToolCallPart
			.started("c1", now, "cite",
				"{\"kind\":\"web\",\"id\":\"https://ok.example/a\",\"label\":\"A\",\"url\":\"https://ok.example/a\"}",
				ToolMode.READ)
			.completed("1", Duration.ZERO));
		turn.addAssistantPart(Part.ToolCallPart
			.started("c2", now, "cite", "{\"kind\":\"web\",\"id\":\"invented\",\"label\":\"No\"}", ToolMode.READ)
			.completed("2", Duration.ZERO));
		turn.addAssistantPart(new Part.TextPart("txt", now, "Kept [1] dropped [2]."));

		// apply gathers declarations and evidence from the open turn itself; only the webFetch
		// result holds the url, so "invented" fails.
		CitationValidator.Result result = CitationValidator.apply(log, "Kept [1] dropped [2].");

		assertEquals("Kept [1] dropped.", result.text());

		// A text part written before the cite calls is still rewritten: declarations apply to the
		// whole turn, not just what follows them.
		Part.TextPart first = (Part.TextPart) turn.findPart("t0");
		assertEquals("Vorab schon erwaehnt.", first.text());
		assertTrue(first.citations().isEmpty());

		Part.TextPart stored = (Part.TextPart) turn.findPart("txt");
		assertEquals(result.text(), stored.text());
		assertEquals(1, stored.citations().size());
		assertEquals("https://ok.example/a", stored.citations().get(0).id());
	}

	// ------------------------------------------------------------------------------------------
	//  Numbering belongs to the last answer
	// ------------------------------------------------------------------------------------------

	/**
	 * The reader's notation is per answer, so the second answer of a conversation gets its own
	 * [1..n] however far the model's own counter ran in between.
	 */
	public void testSecondAnswerOfAConversationKeepsItsCitation() {
		Instant now = Instant.parse("2026-04-01T10:00:00Z");
		ConversationLog log = new ConversationLog();

		// --- First answer: one marking, numbered as the model was taught. -----------------------------
		Turn first = log.startTurn();
		first.addAssistantPart(fetched("w1", now, "{\"id\":\"INV-12\",\"titel\":\"Alpha\"}"));
		first.addAssistantPart(cited("c1", now, "INV-12", "1"));
		first.addAssistantPart(new Part.TextPart("t1", now, "Alpha ist es [1]."));

		// apply works on the open turn, so it runs before completeTurn.
		CitationValidator.Result answer1 = CitationValidator.apply(log, "Alpha ist es [1].");
		assertEquals("Alpha ist es [1].", answer1.text());
		log.completeTurn();

		// --- Second answer: the model continues its own counter at the highest marker in use. --------
		CitationMarkers markers = new CitationMarkers();
		markers.resumeFrom(log);
		// Carrying on from the first turn, the counter gives 2, while the reader should see 1 in
		// the new answer.
		String returned = Integer.toString(markers.next()); // What the tool handed back: 2.
		String written = "2"; // What the model took from that result and cited.

		Turn second = log.startTurn();
		second.addAssistantPart(fetched("w2", now, "{\"id\":\"INV-12\",\"titel\":\"Alpha\"}"));
		second.addAssistantPart(cited("c2", now, "INV-12", returned));
		second.addAssistantPart(new Part.TextPart("t2", now, "Immer noch Alpha [" + written + "]."));

		// Only the last turn's declarations and evidence are used, so the marker 2 is renumbered
		// to 1.
		CitationValidator.Result answer2 = CitationValidator.apply(log, "Immer noch Alpha [" + written + "].");

		assertEquals("The reader's numbering restarts per answer, whatever the model wrote.", "Immer noch Alpha [1].",
			answer2.text());
		assertEquals(1, answer2.citations().size());
		assertEquals("INV-12", answer2.citations().get(0).id());

		// And the first answer is untouched.
		assertEquals("Alpha ist es [1].", ((Part.TextPart) first.findPart("t1")).text());
	}

	private static Part.ToolCallPart fetched(String id, Instant now, String result) {
		return Part.ToolCallPart.started(id, now, "search", "{}", ToolMode.READ).completed(result, Duration.ZERO);
	}

	private static Part.ToolCallPart cited(String id, Instant now, String cited, String marker) {
		return Part.ToolCallPart
			.started(id, now, "cite", "{\"kind\":\"web\",\"id\":\"" + cited + "\",\"label\":\"Alpha\"}", ToolMode.READ)
			.completed(marker, Duration.ZERO);
	}

	// ------------------------------------------------------------------------------------------
	//  A recorded run
	// ------------------------------------------------------------------------------------------

	/** Classpath resource holding a recorded conversation with cite calls and web fetches. */
	private static final String RECORDED_RUN = "recorded-cite-run.json";

	/** The declarations of the recorded run are recognized. */
	public void testRecordedRunIsRecognized() throws IOException {
		// The fixture has one turn with two cite calls; only one of them is backed by fetched
		// evidence.
		ConversationLog log = ConversationLogSerializer.fromJson(recordedRun());
		Turn turn = log.turns().get(0);

		assertEquals("The fixture must keep the run's cite calls.", 2,
			citeCalls(turn));

		CitationValidator.Result result = CitationValidator.apply(log,
			"Seite 1 sagt das eine [1], Seite 2 das andere [2].");

		// Only one of the run's declarations is kept, numbered as the first marker.
		assertEquals(1, result.citations().size());
		// Only page 2 is claimed and kept; it takes number 1, and the unclaimed [2] is stripped.
		assertEquals("http://quotes.toscrape.com/page/2/", result.citations().get(0).id());
		assertEquals("web", result.citations().get(0).kind());
		// The unclaimed marker is removed.
		assertEquals("Seite 1 sagt das eine [1], Seite 2 das andere.", result.text());
	}

	/** Every cite of the run looks into something the run actually fetched. */
	public void testRecordedRunEvidenceIsFound() throws IOException {
		ConversationLog log = ConversationLogSerializer.fromJson(recordedRun());
		Turn turn = log.turns().get(0);

		List<String> evidence = turn.assistantParts().stream()
			.filter(Part.ToolCallPart.class::isInstance)
			.map(Part.ToolCallPart.class::cast)
			.filter(call -> "webFetch".equals(call.toolName()))
			.map(Part.ToolCallPart::result)
			.toList();
		assertEquals(2, evidence.size());

		for (String url : List.of("http://quotes.toscrape.com/page/1/", "http://quotes.toscrape.com/page/2/")) {
			// Each fetched page on its own is enough evidence for its url.
			CitationValidator.Result result = CitationValidator.validate("Fact [1].",
				List.of(new CitationValidator.Declaration(1, "cite", "c", "web", url, "label", url)), evidence);
			assertEquals("Fact [1].", result.text());
			assertEquals(url, result.citations().get(0).id());
		}
	}

	// ------------------------------------------------------------------------------------------
	//  The excerpt shows what was cited, not merely the topic
	// ------------------------------------------------------------------------------------------

	/**
	 * The marking may name the passage. Then that passage is shown in the excerpt - in its
	 * document's own words, as found, with the words around it.
	 */
	public void testPassageAndExcerptComeFromTheEvidence() {
		String page = "Rechnung 2026-0142. Berlin Hosting GmbH. "
			+ "Zahlbar innerhalb von 14 Tagen netto ab Rechnungsdatum, Fälligkeit 28.09.2026. "
			+ "Bei Zahlungsverzug werden Zinsen berechnet.";
		// The passage appears word for word in the page, so it is kept and the excerpt is built
		// around where it was found.
		String passage = "Zahlbar innerhalb von 14 Tagen netto ab Rechnungsdatum";

		CitationValidator.Result result = CitationValidator.validate("Zahlungsziel sind 14 Tage [1].",
			List.of(new CitationValidator.Declaration(1, "cite", "c1", "invoice", "2026-0142", "Berlin Hosting", "", passage)),
			List.of(page));

		Citation kept = result.citations().get(0);
		assertEquals(passage, kept.passage());
		assertTrue("The excerpt must show the passage in its context.", kept.excerpt().contains(passage));
		// The company name comes before the passage in the page, so finding it proves the excerpt
		// includes surrounding text.
		assertTrue("The excerpt must carry the words around it.", kept.excerpt().contains("Berlin Hosting GmbH"));
	}

	/**
	 * The model may hallucinate a passage exactly as it hallucinates an id. An unverifiable
	 * passage is discarded and the source's own text is shown instead.
	 */
	public void testInventedPassageIsDropped() {
		CitationValidator.Result result = CitationValidator.validate("Fakt [1].",
			List.of(new CitationValidator.Declaration(1, "cite", "c1", "invoice", "INV-12", "Beleg", "",
				"Diesen Satz hat das Modell erfunden.")),
			List.of("invoice INV-12 amount 12.00"));

		assertEquals(1, result.citations().size());
		Citation kept = result.citations().get(0);
		// The invented passage is replaced by an empty one; the citation itself stays, because its
		// id does match.
		assertEquals("", kept.passage());
		assertEquals("invoice INV-12 amount 12.00", kept.excerpt());
	}

	/**
	 * Without a passage the marking marks a SOURCE rather than a fact - an invoice, an entry, a
	 * case. The excerpt must then show what was cited, its fields, one per line.
	 */
	public void testStructuredSourceShowsItsFields() {
		// No passage is given, so the excerpt lists the JSON fields as "key: value", one per line.
		CitationValidator.Result result = CitationValidator.validate("Der teuerste Beleg [1].",
			List.of(new CitationValidator.Declaration(1, "cite", "c1", "invoice", "INV-12", "Reise Berlin", "", "")),
			List.of("{\"id\":\"INV-12\",\"description\":\"Reise Berlin\",\"amount\":\"184.90\"}"));

		Citation kept = result.citations().get(0);
		assertEquals("", kept.passage());
		assertTrue("Fields, one per line: " + kept.excerpt(),
			kept.excerpt().contains("description: Reise Berlin"));
		assertTrue(kept.excerpt().contains("amount: 184.90"));
	}

	/**
	 * What the source is worth is the source's own words. When the tool result is JSON, like the
	 * result of a search over sections, the excerpt is its content - written as a person would
	 * write it, not as the document happens to be serialized.
	 */
	public void testJsonToolResultIsNotShownRaw() {
		// The body holds JSON escapes, Markdown emphasis, a heading and a link; none of that
		// markup may reach the excerpt.
		String toolResult = "{\"sections\":[{\"id\":\"sec-3\",\"title\":\"Versand\",\"body\":\"## Versand\\n\\nDie **Versandkosten** trägt der Besteller, sofern nichts anderes vereinbart ist.\\n\\nEine [Ausnahme](https://example.org/awb) gilt für Teillieferungen.\"}]}";

		CitationValidator.Result result = CitationValidator.validate("Der Besteller zahlt den Versand [1].",
			List.of(new CitationValidator.Declaration(1, "cite", "c1", "section", "sec-3", "Versand", "", "")),
			List.of(toolResult));

		String excerpt = result.citations().get(0).excerpt();
		assertFalse("No JSON escapes in a popover: " + excerpt, excerpt.contains("\\n"));
		assertFalse("No JSON escapes in a popover: " + excerpt, excerpt.contains("\\\""));
		assertFalse("No Markdown syntax in a popover: " + excerpt, excerpt.contains("**"));
		assertFalse("No Markdown headings in a popover: " + excerpt, excerpt.contains("##"));
		assertFalse("No JSON punctuation in a popover: " + excerpt, excerpt.contains("\":"));
		assertTrue("The source's own words must survive: " + excerpt,
			excerpt.contains("Versandkosten trägt der Besteller"));
	}

	/** A passage that short is no proof, even if it occurs in the evidence. */
	public void testTinyPassageIsIgnored() {
		// "12.00" does occur in the evidence but is too short to count, so the passage comes back
		// empty.
		CitationValidator.Result result = CitationValidator.validate("Fakt [1].",
			List.of(new CitationValidator.Declaration(1, "cite", "c1", "invoice", "INV-12", "Beleg", "", "12.00")),
			List.of("invoice INV-12 amount 12.00"));

		assertEquals("", result.citations().get(0).passage());
	}

	private static int citeCalls(Turn turn) {
		return (int) turn.assistantParts().stream()
			.filter(Part.ToolCallPart.class::isInstance)
			.map(Part.ToolCallPart.class::cast)
			.filter(call -> "cite".equals(call.toolName()))
			.count();
	}

	private static String recordedRun() throws IOException {
		// The fixture is read relative to this class's package.
		try (InputStream in = TestCitationValidator.class.getResourceAsStream(RECORDED_RUN)) {
			assertNotNull("Missing test fixture " + RECORDED_RUN, in);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static CitationValidator.Declaration decl(int index, String id, String url) {
		return new CitationValidator.Declaration(index, "cite", "c" + index, "web", id, "label-" + index, url);
	}
}
