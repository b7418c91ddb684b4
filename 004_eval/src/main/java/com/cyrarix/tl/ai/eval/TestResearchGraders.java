package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.character.CharacterContents;
import com.cyrarix.tl.ai.core.session.Citation;

import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

/**
 * Offline checks of {@link Graders} and {@link Judge}: no model, no network.
 */
public class TestResearchGraders extends TestCase {

	private static final String QUESTION = "Where did Geoffrey Hinton earn his doctorate?";

	private static final Citation EDINBURGH =
		new Citation(1, "webFetch", "call-1", "web", "https://www.ed.ac.uk/hinton", "Hinton at Edinburgh",
			"https://www.ed.ac.uk/hinton");

	private static final Citation NOBEL =
		new Citation(2, "webFetch", "call-2", "web", "https://nobelprize.org/2024", "Nobel 2024",
			"https://nobelprize.org/2024");

	private static final Citation NOBEL_AGAIN =
		new Citation(3, "webFetch", "call-3", "web", "https://www.nobelprize.org/2024/facts", "Facts",
			"https://www.nobelprize.org/2024/facts");

	/**
	 * Two read sources on two hosts pass.
	 */
	public void testReadSourcesPass() throws Exception {
		Verdict verdict = Graders.gradeCitations(citations(2, 2, 0),
			answer("He studied at [Edinburgh](https://www.ed.ac.uk/hinton/) and won the "
				+ "[prize](https://nobelprize.org/2024).", EDINBURGH, NOBEL));

		assertTrue(verdict.detail(), verdict.passed());
		// A trailing slash on the cited link still matches the fetched URL, since the link counts
		// as read and as one of two sources.
		assertEquals("2 sources from 2 hosts, 0 unread links", verdict.detail());
	}

	/**
	 * A link to a page that was never fetched fails, and the detail names it.
	 */
	public void testAnUnreadLinkFails() throws Exception {
		Verdict verdict = Graders.gradeCitations(citations(1, 0, 0),
			answer("He studied at [Edinburgh](https://www.ed.ac.uk/hinton), see also "
				+ "[his CV](https://invented.example/cv \"quoted\").", EDINBURGH));

		assertFalse(verdict.passed());
		assertTrue(verdict.detail(), verdict.detail().contains("https://invented.example/cv"));
	}

	public void testNoSourceFails() throws Exception {
		Verdict verdict = Graders.gradeCitations(citations(1, 0, 0),
			answer("Edinburgh, 1978."));

		assertFalse(verdict.passed());
		// With min-domains 0, the lack of any source must fail by the source count on its own.
		assertTrue(verdict.detail(), verdict.detail().contains("cites 0 sources, at least 1 required"));
	}

	/**
	 * Two pages of one site, with and without {@code www.}, count as one host.
	 */
	public void testOneSiteIsOneHost() throws Exception {
		Verdict verdict = Graders.gradeCitations(citations(2, 2, 0), answer("[a](x) [b](y)",
			NOBEL, NOBEL_AGAIN));

		assertFalse(verdict.passed());
		assertTrue(verdict.detail(),
			verdict.detail().contains("cites 1 hosts [nobelprize.org], at least 2 required"));
	}

	/**
	 * Each non-blank rubric line is one criterion, with its bullet stripped.
	 */
	public void testRubricCriteria() {
		// Blank lines, leading tabs or spaces, and both "-" and "*" bullets are removed; a line
		// with no bullet is kept as it is.
		assertEquals(List.of("Names Edinburgh.", "Names 1978.", "Names Hinton."),
			Judge.criteria("""

				\t- Names Edinburgh.

				  * Names 1978.
				Names Hinton.
				"""));
	}

	/**
	 * The JSON object is read out of surrounding text, and unknown fields are ignored.
	 */
	public void testJudgeReplyIsRead() throws Exception {
		// The criteria are read in the order given, extra fields like "score" and "note" are
		// ignored, and the key order inside an object has no effect.
		List<Judge.Criterion> result = Judge.parse("""
			Here you go:
			{"criteria": [{"met": true, "reason": "ok", "score": 1}, {"reason": "wrong year", "met": false}], "note": "x"}
			Done.""");

		assertEquals(List.of(new Judge.Criterion(true, "ok"), new Judge.Criterion(false, "wrong year")),
			result);
	}

	/**
	 * A reply without JSON, or with a criterion that lacks its verdict, is refused.
	 */
	public void testUnreadableJudgeReply() {
		for (String reply : List.of(
			"Everything is met.",
			"{\"criteria\": [{\"reason\": \"no verdict\"}]}")) {
			try {
				Judge.parse(reply);
				fail("Read as a verdict: " + reply);
			} catch (IOException e) {
				// Expected.
			}
		}
	}

	/**
	 * Without a judge model a rubric fails and says so.
	 */
	public void testNoJudgeFails() throws Exception {
		JudgeExpectation expectation = TypedConfiguration.parse("judge", JudgeExpectation.class,
			CharacterContents.newContent("<judge label='correct'><rubric>- Names Edinburgh.</rubric></judge>",
				"judge.xml"));

		// Judge.NONE grades to a failing verdict that gives the reason, rather than throwing.
		Verdict verdict = Judge.NONE.grade(expectation, answer("Edinburgh."));

		assertFalse(verdict.passed());
		assertTrue(verdict.detail(), verdict.detail().contains("names no judge model"));
	}

	/**
	 * A judge without a model is refused when the question file is loaded.
	 */
	public void testAJudgeWithoutModelIsRefused() throws Exception {
		try {
			// The rubric names no judge model and the eval names none either, so loading has to
			// reject it.
			EvalConfigs.load(CharacterContents.newContent(
				"<eval><arms><arm name='a' agent='x' model='m'/></arms>"
					+ "<scenarios><scenario id='s' prompt='p' oracle='o'>"
					+ "<expectations><judge><rubric>- Names it.</rubric></judge></expectations>"
					+ "</scenario></scenarios></eval>",
				"eval.xml"));
			fail("A judge nobody names would fail every run for a reason that has nothing to do"
				+ " with the model.");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("names no judge-model"));
		}
	}

	private static CitationExpectation citations(int minSources, int minDomains, int maxUnread)
			throws Exception {
		return TypedConfiguration.parse("citations", CitationExpectation.class,
			CharacterContents.newContent("<citations min-sources='"
				+ minSources + "' min-domains='" + minDomains + "' max-unread-links='" + maxUnread
				+ "'/>", "citations.xml"));
	}

	private static RunAnswer answer(String raw, Citation... citations) {
		// The same text is passed as both answer arguments, so a grader reads identical content
		// whichever one it uses.
		return new RunAnswer(QUESTION, raw, raw, List.of(citations));
	}
}
