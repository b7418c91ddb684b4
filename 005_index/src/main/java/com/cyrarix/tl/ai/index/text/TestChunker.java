/*
 * Checks how Chunker splits text into chunks. Each chunk's locator must give its number, its page
 * and its exact slice of the source. Page marker lines must be left out, a length limit must hold,
 * and sentences may be repeated as overlap between neighbours. Further cases cover text with no
 * marker pattern, one sentence longer than the limit, and blank or null input. The last test feeds
 * a chunk into Finding.occursIn, the citation check that later tests model answers against chunk
 * text.
 */
package com.cyrarix.tl.ai.index.text;

import com.cyrarix.tl.ai.core.citation.Finding;
import com.cyrarix.tl.ai.index.lucene.Locator;

import java.util.List;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * Tests for {@link Chunker}.
 */
public class TestChunker extends TestCase {

	/**
	 * MULTILINE lets ^ and $ match at each line, so only a line made of nothing but "[p.N]" is a
	 * marker; group 1 holds the page number.
	 */
	private static final Pattern PAGE = Pattern.compile("^\\[p\\.(\\d+)\\]$", Pattern.MULTILINE);

	/**
	 * Three pages; on page 2 one sentence runs across a line break, after "wünscht".
	 */
	private static final String TEXT = String.join("\n",
		"[p.1]",
		"The base plate is made of anodised aluminium. It carries the pump.",
		"",
		"The pump is mounted with four M6 screws.",
		"[p.2]",
		"Die Lieferzeit beträgt zwölf Wochen. Der Kunde wünscht",
		"eine kürzere Lieferzeit. Das Team prüft eine zweite Quelle.",
		"Die Prüfung der Schweißnähte erfolgt extern. Die Abnahme folgt danach.",
		"[p.3]",
		"Last page.");

	public void testPagesAndOffsets() {
		// The checks below treat 120 as the largest chunk length allowed.
		List<Chunker.Chunk> chunks = new Chunker(120, 1, PAGE).chunk(TEXT);

		assertFalse(chunks.isEmpty());
		int previousPage = 0;
		for (int i = 0; i < chunks.size(); i++) {
			Chunker.Chunk chunk = chunks.get(i);
			Locator locator = chunk.locator();
			// Because the locator number equals the list index, other tests can reach the next
			// chunk with get(number + 1).
			assertEquals("Chunks are numbered in order.", i, locator.chunk());
			assertEquals("A chunk is a slice of the text.", TEXT.substring(locator.start(), locator.end()),
				chunk.text());
			assertFalse("The marker line is in no chunk: " + chunk.text(), chunk.text().contains("[p."));
			assertTrue("A chunk stays below the limit.", chunk.text().length() <= 120);
			assertTrue("Pages only grow.", locator.page() >= previousPage);
			previousPage = locator.page();
		}

		assertEquals(1, pageOf(chunks, "anodised aluminium"));
		assertEquals(1, pageOf(chunks, "four M6 screws"));
		assertEquals(2, pageOf(chunks, "zwölf Wochen"));
		assertEquals(2, pageOf(chunks, "Abnahme folgt"));
		assertEquals(3, pageOf(chunks, "Last page."));
	}

	public void testNothingIsLost() {
		// With a limit of 60 and no overlap the text falls into many small chunks, yet every
		// sentence must still turn up whole in one of them.
		List<Chunker.Chunk> chunks = new Chunker(60, 0, PAGE).chunk(TEXT);

		for (String sentence : List.of("It carries the pump.", "The pump is mounted with four M6 screws.",
			"Das Team prüft eine zweite Quelle.", "Die Abnahme folgt danach.", "Last page.")) {
			assertTrue("Lost: " + sentence, chunks.stream().anyMatch(c -> c.text().contains(sentence)));
		}
	}

	public void testOverlapRepeatsTheLastSentence() {
		List<Chunker.Chunk> chunks = new Chunker(100, 1, PAGE).chunk(TEXT);

		Chunker.Chunk first = find(chunks, "Die Lieferzeit");
		// The chunk right after the first page 2 chunk, found through the index rule checked in
		// testPagesAndOffsets.
		Chunker.Chunk second = chunks.get(first.locator().chunk() + 1);

		assertEquals(2, second.locator().page());
		assertTrue("Overlap: " + first.text() + " | " + second.text(),
			second.text().startsWith("Der Kunde wünscht") || second.text().startsWith("Das Team"));
		// The first 15 characters of the second chunk also appear in the first, so the start
		// really is repeated text.
		assertTrue(first.text().contains(second.text().substring(0, 15)));
	}

	public void testParagraphsAreBoundaries() {
		// The heading has no full stop, so only the blank line can separate it from the body; the
		// whole text is 45 characters, under the limit of 50.
		String text = "Heading without stop\n\nBody text follows here.";

		List<Chunker.Chunk> chunks = Chunker.of(50, 0).chunk(text);

		assertEquals(1, chunks.size());
		assertEquals(text, chunks.get(0).text());
		// Without a marker pattern every chunk is on page 0.
		assertEquals(0, chunks.get(0).locator().page());
	}

	public void testLongSentenceIsCut() {
		StringBuilder longSentence = new StringBuilder();
		// Sixty words make 409 characters, and 410 with the full stop, so one sentence alone needs
		// at least five chunks of at most 100.
		for (int i = 0; i < 60; i++) {
			longSentence.append("word").append(i).append(' ');
		}
		String text = longSentence.toString().trim() + ".";

		List<Chunker.Chunk> chunks = Chunker.of(100, 1).chunk(text);

		assertTrue(chunks.size() > 3);
		StringBuilder joined = new StringBuilder();
		for (Chunker.Chunk chunk : chunks) {
			assertTrue(chunk.text().length() <= 100);
			// A cut falls at a space, and no chunk may start with that space.
			assertFalse("Cut at white space: " + chunk.text(), chunk.text().startsWith(" "));
			joined.append(chunk.text()).append(' ');
		}
		assertTrue(joined.toString().contains("word0 word1"));
		assertTrue(joined.toString().contains("word59."));
	}

	public void testBlankText() {
		// Both white space only and null give an empty list, not an error.
		assertTrue(Chunker.of(100, 1).chunk("  \n ").isEmpty());
		assertTrue(Chunker.of(100, 1).chunk(null).isEmpty());
	}

	/**
	 * A quote taken from a chunk passes the citation check against this chunk; a sentence that is
	 * not in the chunk does not.
	 */
	public void testQuoteFromAChunkPassesTheCitationCheck() {
		// A limit of 200 keeps the sentence that spans the line break inside one chunk.
		List<Chunker.Chunk> chunks = new Chunker(200, 1, PAGE).chunk(TEXT);

		Chunker.Chunk chunk = find(chunks, "Der Kunde wünscht");

		// The quote has a space where the chunk text has a line break, so the check must pass
		// across that difference.
		assertTrue(Finding.occursIn(chunk.text(), "Der Kunde wünscht eine kürzere Lieferzeit."));
		assertFalse(Finding.occursIn(chunk.text(), "The base plate is made of steel."));
	}

	/**
	 * Returns the first chunk containing the words; if none does, the AssertionError fails the
	 * test with the missing words.
	 */
	private static Chunker.Chunk find(List<Chunker.Chunk> chunks, String words) {
		for (Chunker.Chunk chunk : chunks) {
			if (chunk.text().contains(words)) {
				return chunk;
			}
		}
		throw new AssertionError("No chunk contains " + words);
	}

	private static int pageOf(List<Chunker.Chunk> chunks, String words) {
		return find(chunks, words).locator().page();
	}
}
