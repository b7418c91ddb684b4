/*
 * Measures recall@10 of the meaning side against brute force over 5,000 synthetic one-chunk
 * objects, each clustered around one of 100 random unit centers. Each object also gets a random
 * scope out of 1,000 and a type that alternates with its index. setUp indexes everything and
 * commits with user data. Each recall test passes a filter together with an IntPredicate that
 * mirrors it. assertRecall runs 50 seeded queries, checks that every hit passes the predicate and
 * scores the top hits against truth. The plain-reader test closes the generation, reads the
 * directory with stock Lucene and then reopens it.
 */
package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.IntPredicate;

import junit.framework.TestCase;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Recall@10 of the meaning side of {@link HybridSearch} compared to brute force, for several
 * filters.
 */
public class TestIndexRecall extends TestCase {

	private static final int DOCS = 5_000;

	private static final int DIMENSIONS = 64;

	private static final int CLUSTERS = 100;

	/**
	 * With 5,000 objects and 1,000 scopes, there are about five objects per scope, which makes
	 * single-scope filters very selective.
	 */
	private static final int SCOPES = 1_000;

	private static final int QUERIES = 50;

	private static final int TOP = 10;

	private Path _dir;

	private float[][] _vectors;

	private int[] _scopeOf;

	private float[][] _queries;

	private IndexGeneration _index;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_dir = IndexFixture.tempDir("tl-ai-index-recall");

		Random random = new Random(42);
		float[][] centers = new float[CLUSTERS][];
		for (int c = 0; c < CLUSTERS; c++) {
			centers[c] = Vectors.normalized(IndexFixture.gauss(random, DIMENSIONS, 1));
		}

		_vectors = new float[DOCS][];
		_scopeOf = new int[DOCS];

		// One chunk per object.
		_index = IndexGeneration.open(_dir);
		for (int i = 0; i < DOCS; i++) {
			// Noise of 0.11 per component keeps each vector close to its cluster center, so
			// nearest neighbours crowd together within a cluster.
			_vectors[i] = IndexFixture.plus(
				centers[random.nextInt(CLUSTERS)],
				IndexFixture.gauss(random, DIMENSIONS, 0.11));
			_scopeOf[i] = random.nextInt(SCOPES);

			_index.replace(
				object(i),
				List.of(
					IndexFixture.chunk(
						object(i), 0, List.of(type(i)), List.of(scope(_scopeOf[i])), "chunk " + i,
						_vectors[i])));
		}
		// Commits with user data, which testPlainReaderReadsTheIndex reads back from the raw
		// commit.
		_index.commit(Map.of("watermark", "4711", "embeddingModel", "synthetic-" + DIMENSIONS));

		// The queries use their own seed, so they stay the same even if the indexing loop draws a
		// different number of values.
		Random queries = new Random(7);
		_queries = new float[QUERIES][];
		for (int q = 0; q < QUERIES; q++) {
			_queries[q] = IndexFixture.plus(
				centers[queries.nextInt(CLUSTERS)],
				IndexFixture.gauss(queries, DIMENSIONS, 0.11));
		}
	}

	@Override
	protected void tearDown() throws Exception {
		if (_index != null) {
			_index.close();
		}
		IndexFixture.deleteRecursively(_dir);
		super.tearDown();
	}

	public void testNoFilter() throws IOException {
		assertRecall(IndexFilter.NONE, doc -> true);
	}

	public void testTypeFilter() throws IOException {
		// Every other object: 50 % of the index.
		assertRecall(
			new IndexFilter(Set.of("Statement"), null, Map.of(), Set.of()), doc -> doc % 2 == 0);
	}

	public void testFivePercentScopes() throws IOException {
		// A filter on 5 % of the scopes.
		Set<String> scopes = new HashSet<>();
		// SCOPES / 20 = 50 scopes, numbered 0 to 49, which matches the predicate _scopeOf[doc] <
		// 50.
		for (int s = 0; s < SCOPES / 20; s++) {
			scopes.add(scope(s));
		}
		assertRecall(IndexFilter.NONE.withScopes(scopes), doc -> _scopeOf[doc] < SCOPES / 20);
	}

	public void testOneScope() throws IOException {
		// Only a handful of objects pass this filter.
		assertRecall(IndexFilter.NONE.withScopes(Set.of(scope(3))), doc -> _scopeOf[doc] == 3);
	}

	public void testPlainReaderReadsTheIndex() throws IOException {
		// The index is openable by any plain Lucene reader. The watermark lies in the commit data.
		_index.close();
		// The field is set to null so tearDown skips a second close if the reopen below fails.
		_index = null;

		try (
				FSDirectory directory = FSDirectory.open(_dir);
				DirectoryReader reader = DirectoryReader.open(directory)) {

			assertEquals(DOCS, reader.numDocs());

			Map<String, String> data = reader.getIndexCommit().getUserData();
			assertEquals("4711", data.get("watermark"));
			assertEquals("synthetic-" + DIMENSIONS, data.get("embeddingModel"));

			TopDocs hits = new IndexSearcher(reader)
				.search(new KnnFloatVectorQuery("vec", _queries[0], 5), 5);
			assertEquals(5, hits.scoreDocs.length);
		}

		// The index reopens on its own commit.
		_index = IndexGeneration.open(_dir);
		assertEquals("The commit data survives a reopen of the writer.", "4711",
			_index.commitData().get("watermark"));
		assertEquals(DOCS, _index.chunkCount());
	}

	/**
	 * Compares the hybrid search with brute force restricted to the filter, and fails if the average
	 * recall is below 95 %.
	 */
	private void assertRecall(IndexFilter filter, IntPredicate passes) throws IOException {
		double sum = 0;
		for (float[] query : _queries) {
			List<String> found = _index.search(searcher -> {
				HybridSearch.Result result = HybridSearch
					.search(
						searcher,
						new HybridSearch.Request(null, query, filter, TOP, 4, Rrf.DEFAULT, 0));

				List<String> objects = new ArrayList<>();
				for (HybridSearch.ObjectHit hit : result.hits()) {
					// Every hit must satisfy the same predicate that defines truth, or else the
					// filter has leaked a result.
					assertTrue(
						"A hit passes the filter.", passes.test(index(hit.object())));
					objects.add(hit.object());
				}
				return objects;
			});

			Set<String> truth = truth(query, passes);

			int hit = 0;
			// Counts only the first TOP hits; with 10 truths and 9 of them found, this query adds
			// 0.9 to the sum.
			for (String object : found.subList(0, Math.min(TOP, found.size()))) {
				if (truth.contains(object)) {
					hit++;
				}
			}

			// A filter that nobody passes has empty truth, and such a query counts as full recall
			// instead of dividing by zero.
			sum += truth.isEmpty() ? 1 : (double) hit / truth.size();
		}

		double recall = sum / _queries.length;
		assertTrue("recall@" + TOP + " was " + recall, recall >= 0.95);
	}

	/** Brute force: the {@link #TOP} objects that pass {@code passes} and are nearest. */
	private Set<String> truth(float[] query, IntPredicate passes) {
		List<Integer> pool = new ArrayList<>();
		for (int i = 0; i < DOCS; i++) {
			if (passes.test(i)) {
				pool.add(i);
			}
		}

		// The comparator takes b before a, so the pool is sorted by dot product with the query
		// from largest to smallest.
		pool.sort((a, b) -> Float.compare(Vectors.dot(_vectors[b], query), Vectors.dot(_vectors[a], query)));

		Set<String> result = new HashSet<>();
		for (int i : pool.subList(0, Math.min(TOP, pool.size()))) {
			result.add(object(i));
		}
		return result;
	}

	private static String object(int i) {
		return "Item:" + i;
	}

	private static int index(String object) {
		// Inverts object(i) by parsing the number that follows the prefix.
		return Integer.parseInt(object.substring("Item:".length()));
	}

	private static String type(int doc) {
		return doc % 2 == 0 ? "Statement" : "Section";
	}

	private static String scope(int s) {
		return "Project:" + s;
	}

}
