/*
 * Tests hybrid search on a fresh index generation in a temporary directory, which setUp fills with
 * 200 noise chunks whose embeddings point away from a fixed unit query vector. Each test adds its
 * own objects through put, which replaces the object and refreshes so the next search sees it. It
 * then queries through search or meaningOnly, which build a HybridSearch.Request inside
 * _index.search. The tests check hits by object name with find, and also check ranks, cosine,
 * chunk locators and exhaustion. The seeded Random makes the query and every noise vector the same
 * on each run.
 */
package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.lucene.search.Query;

/**
 * Hybrid search: {@link HybridSearch} fuses both languages' words with the meaning.
 * 
 * <p>
 * The words are analysed in both languages, and hits are reported per object.
 * </p>
 */
public class TestHybridQuery extends TestCase {

	/**
	 * Length of the query vector and of every vector that near and away build.
	 */
	private static final int DIMENSIONS = 32;

	private Path _dir;

	private IndexGeneration _index;

	private float[] _query;

	private Random _random;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_dir = IndexFixture.tempDir("tl-ai-index-hybrid");
		_index = IndexGeneration.open(_dir);
		// near and away draw from this same generator, so adding or reordering put calls changes
		// the later vectors.
		_random = new Random(11);
		_query = Vectors.normalized(IndexFixture.gauss(_random, DIMENSIONS, 1));

		// A crowd of irrelevant chunks far away from the query.
		for (int i = 0; i < 200; i++) {
			// The noise text shares no content word with any query in these tests, so noise can
			// only reach the hits through the meaning side.
			put("Noise:" + i, "A", "The coffee machine on floor " + i + " is broken again.", away());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// The index is closed before its directory is deleted, so no files under it are still held
		// open.
		_index.close();
		IndexFixture.deleteRecursively(_dir);
		super.tearDown();
	}

	public void testBothSidesContribute() throws IOException {
		put("Words:1", "A", "Die Grundplatte ist aus Aluminium.", away());
		put("Meaning:1", "A", "Anodised base plate.", near(0.05));

		List<HybridSearch.ObjectHit> hits = search("Grundplatte", IndexFilter.NONE);

		HybridSearch.ObjectHit words = find(hits, "Words:1");
		HybridSearch.ObjectHit meaning = find(hits, "Meaning:1");
		assertNotNull("The word side finds the object with the word.", words);
		assertNotNull("The meaning side finds the object near the query.", meaning);

		// Words:1 carries the word and so ranks first on the word side, while its away() embedding
		// keeps it off the top of the meaning side.
		assertTrue(words.wordRank() == 1 && words.meaningRank() != 1);
		// Meaning:1's text lacks the query word, and the test expects a word rank of 0 for that
		// case.
		assertTrue(meaning.meaningRank() == 1 && meaning.wordRank() == 0);
		// The meaning is not merely ranked highest: it is actually near the query.
		assertTrue(meaning.cosine() > 0.9f);

		assertTrue(
			"Both are on the first page.",
			hits.indexOf(words) < 10 && hits.indexOf(meaning) < 10);
	}

	public void testFarChunksAreNotFoundByMeaning() throws IOException {
		// Without a similarity floor, far chunks fill the page.
		put("Meaning:1", "A", "Anodised base plate.", near(0.05));

		// A floor of 0 admits every vector, while 0.5 admits only chunks whose similarity to the
		// query reaches that floor.
		HybridSearch.Result open = meaningOnly(0);
		HybridSearch.Result floored = meaningOnly(0.5f);

		assertTrue("Without a floor, the far filler fills the page.", open.hits().size() > 1);
		assertEquals(List.of("Meaning:1"), floored.hits().stream().map(HybridSearch.ObjectHit::object).toList());
		// Once the floor cuts off deeper results, the result is expected to report that no further
		// pages exist.
		assertTrue("Nothing deeper is nearer, so the search is done.", floored.exhausted());
	}

	public void testAgreementRanksFirst() throws IOException {
		put("Words:1", "A", "Grundplatte aus Stahl.", away());
		put("Both:1", "A", "Grundplatte, eloxiert.", near(0.10));

		List<HybridSearch.ObjectHit> hits = search("Grundplatte", IndexFilter.NONE);

		// Both:1 is found by both sides, so the fused ranking should put it above Words:1, which
		// only the word side finds.
		assertEquals("Both:1", hits.get(0).object());
	}

	public void testFilterAppliesToBothSides() throws IOException {
		put("Mine:1", "A", "Grundplatte.", near(0.3));
		// Other:1 has the word twice and a nearer embedding, so without a filter it would beat
		// Mine:1 on both sides.
		put("Other:1", "B", "Grundplatte Grundplatte.", near(0.01));
		put("Other:2", "B", "Something else.", near(0.01));

		List<HybridSearch.ObjectHit> unfiltered = search("Grundplatte", IndexFilter.NONE);
		assertNotNull(find(unfiltered, "Other:1"));
		assertNotNull(find(unfiltered, "Other:2"));

		// Restricting to scope A has to drop the B objects from both the word side and the meaning
		// side.
		List<HybridSearch.ObjectHit> filtered = search("Grundplatte", IndexFilter.NONE.withScopes(Set.of("A")));
		assertNull(find(filtered, "Other:1"));
		assertNull(find(filtered, "Other:2"));
		assertEquals("Mine:1", filtered.get(0).object());

		// An empty scope set means no scope is readable, which is not the same as the unfiltered
		// IndexFilter.NONE.
		assertTrue(
			"No readable scope finds nothing.",
			search("Grundplatte", IndexFilter.NONE.withScopes(Set.of())).isEmpty());
	}

	public void testBothLanguagesAreAnalysed() throws IOException {
		// Inflected query words find their stems in English as well as in German.
		put("English:1", "A", "The quality of the welds is checked.", away());
		put("German:1", "A", "Die Lieferzeit beträgt zwölf Wochen.", away());

		assertEquals(
			"English:1",
			search("qualities", IndexFilter.NONE, null).get(0).object());
		assertEquals(
			"German:1",
			search("Lieferzeiten", IndexFilter.NONE, null).get(0).object());
	}

	public void testStopWordsOfBothLanguagesFindNothing() throws IOException {
		// Apart from stop words of either language, neither query shares a word with the index.
		put("English:1", "A", "Bikes are rented at the station.", away());
		put("German:1", "A", "Die Lieferzeit beträgt zwölf Wochen.", away());

		assertTrue(
			search("When does the canteen close at lunchtime?", IndexFilter.NONE, null).isEmpty());
		assertTrue(
			search("Wo ist die Messe?", IndexFilter.NONE, null).isEmpty());
	}

	public void testReplaceAndDeleteWholeObjects() throws IOException {
		// Stores one object as two chunks numbered 0 and 1, so a hit can be traced to a single
		// page.
		_index.replace("Doc:1", List.of(
			IndexFixture.chunk("Doc:1", 0, List.of(), List.of("A"), "first page about pumps", away()),
			IndexFixture.chunk("Doc:1", 1, List.of(), List.of("A"), "second page about valves", away())));
		_index.refresh();

		assertEquals(2, _index.chunksOf("Doc:1").size());

		// The second page is found in its own chunk.
		HybridSearch.ObjectHit valves = search("valves", IndexFilter.NONE, null).get(0);
		assertEquals(1, valves.chunk().locator().chunk());
		// The chunk id is built from the object, a text marker and the chunk number.
		assertEquals("Doc:1#text#1", valves.chunk().chunkId());

		// Replacing with fewer chunks drops the old second page.
		_index.replace("Doc:1", List.of(
			IndexFixture.chunk("Doc:1", 0, List.of(), List.of("A"), "only compressors", away())));
		_index.refresh();

		assertEquals(1, _index.chunksOf("Doc:1").size());
		assertTrue(
			search("valves", IndexFilter.NONE, null).isEmpty());

		_index.delete("Doc:1");
		_index.refresh();
		assertTrue(_index.chunksOf("Doc:1").isEmpty());
		assertTrue(search("compressors", IndexFilter.NONE, null).isEmpty());
	}

	public void testLikeQuery() throws IOException {
		put("Seed:1", "A", "Hydraulic pump with pressure relief valve.", away());
		put("Twin:1", "A", "A hydraulic pump needs a relief valve for the pressure.", away());

		List<HybridSearch.ObjectHit> hits = _index.search(searcher -> {
			// Builds a like query from the seed's own text, and excluding Seed:1 keeps the seed
			// from simply finding itself.
			Query like = HybridSearch.like(
				searcher, _index.analyzer(), List.of("Hydraulic pump with pressure relief valve."));

			return HybridSearch
				.search(
					searcher,
					new HybridSearch.Request(
						like, null, IndexFilter.NONE.excluding(Set.of("Seed:1")), 10, 4,
						Rrf.DEFAULT, 0))
				.hits();
		});

		assertEquals("Twin:1", hits.get(0).object());
		assertNull(find(hits, "Seed:1"));
	}

	/** Indexes one object with a single chunk. */
	private void put(String object, String scope, String text, float[] embedding) throws IOException {
		// The object is replaced and refreshed at once, so every put is visible to the next
		// search.
		_index.replace(object, List.of(IndexFixture.chunk(object, 0, List.of(), List.of(scope), text, embedding)));
		_index.refresh();
	}

	private List<HybridSearch.ObjectHit> search(String words, IndexFilter filter) throws IOException {
		return search(words, filter, _query);
	}

	private List<HybridSearch.ObjectHit> search(String words, IndexFilter filter, float[] embedding)
			throws IOException {
		// The hits are copied into a new list before the searcher passed to the lambda goes out of
		// use.
		return _index.search(searcher -> new ArrayList<>(
			HybridSearch
				.search(
					searcher,
					new HybridSearch.Request(
						HybridSearch.words(_index.analyzer(), words), embedding, filter, 50, 4, Rrf.DEFAULT,
						0))
				.hits()));
	}

	private HybridSearch.Result meaningOnly(float minSimilarity) throws IOException {
		return _index.search(searcher -> HybridSearch
			.search(
				searcher,
				new HybridSearch.Request(null, _query, IndexFilter.NONE, 50, 4, Rrf.DEFAULT, minSimilarity)));
	}

	/** A vector near to {@link #_query}. */
	private float[] near(double noise) {
		// The query plus small per-component Gaussian noise, so the result stays close in
		// direction to the query.
		return IndexFixture.plus(_query, IndexFixture.gauss(_random, DIMENSIONS, noise));
	}

	/** A vector away from {@link #_query}. */
	private float[] away() {
		// The negated query has a cosine of -1 with it, and the added noise of 0.2 keeps these
		// vectors far from the query.
		float[] opposite = new float[DIMENSIONS];
		for (int i = 0; i < DIMENSIONS; i++) {
			opposite[i] = -_query[i];
		}
		return IndexFixture.plus(opposite, IndexFixture.gauss(_random, DIMENSIONS, 0.2));
	}

	/**
	 * Linear scan by object name that returns null when the object is absent, so tests can assert
	 * absence.
	 */
	private static HybridSearch.ObjectHit find(List<HybridSearch.ObjectHit> hits, String object) {
		for (HybridSearch.ObjectHit hit : hits) {
			if (hit.object().equals(object)) {
				return hit;
			}
		}
		return null;
	}

}
