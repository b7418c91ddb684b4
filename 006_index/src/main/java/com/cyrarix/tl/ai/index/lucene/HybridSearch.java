package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.queries.mlt.MoreLikeThis;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.QueryBuilder;

/**
 * The search of one generation: the words of both languages and the meaning vector, each
 * restricted by the same {@link IndexFilter}, fused per object by {@link Rrf}.
 */
public final class HybridSearch {

	private static final Set<String> OBJECT_ONLY = Set.of(IndexSchema.OBJECT);

	/**
	 * One search.
	 * 
	 * @param words
	 *        The word query, {@code null} for none.
	 * @param vector
	 *        The query vector, {@code null} for none.
	 * @param filter
	 *        The restriction of both sides.
	 * @param depth
	 *        The most objects in the result.
	 * @param overfetch
	 *        How many chunks are read per object of the depth on each side.
	 * @param fusion
	 *        The fusion of the ranks.
	 * @param minSimilarity
	 *        The least cosine of a meaning hit; 0 or less for no floor.
	 */
	public record Request(Query words, float[] vector, IndexFilter filter, int depth, int overfetch, Rrf fusion,
			float minSimilarity) {
	}

	/**
	 * The objects found, best first.
	 * 
	 * @param hits
	 *        One hit per object, at most the depth.
	 * @param exhausted
	 *        Whether a deeper search cannot find more.
	 * @param chunksRead
	 *        The number of chunk documents read.
	 */
	public record Result(List<ObjectHit> hits, boolean exhausted, int chunksRead) {
	}

	/**
	 * An object found, with its best chunk.
	 * 
	 * @param object
	 *        The id of the object.
	 * @param chunk
	 *        The best ranked chunk of the object.
	 * @param wordRank
	 *        The rank of the object on the word side, 0 if absent there.
	 * @param meaningRank
	 *        The rank of the object on the meaning side, 0 if absent there.
	 * @param cosine
	 *        The best cosine of the object's chunks with the query vector, 0 without meaning.
	 * @param score
	 *        The fused score.
	 */
	public record ObjectHit(String object, StoredChunk chunk, int wordRank, int meaningRank, float cosine,
			double score) {
	}

	private static final class Candidate {

		final String _object;

		int _wordRank;

		int _wordDoc;

		int _meaningRank;

		int _meaningDoc;

		float _cosine;

		double _score;

		Candidate(String object) {
			_object = object;
		}

		int bestDoc() {
			return _meaningRank > 0 && (_wordRank == 0 || _meaningRank < _wordRank) ? _meaningDoc : _wordDoc;
		}
	}

	private HybridSearch() {
		// No instances.
	}

	/**
	 * The words of the text in both languages as alternatives, {@code null} if no word remains
	 * apart from stop words.
	 */
	public static Query words(Analyzer analyzer, String text) {
		QueryBuilder builder = new QueryBuilder(analyzer);
		BooleanQuery.Builder result = new BooleanQuery.Builder();
		boolean any = false;
		for (String field : IndexSchema.WORD_FIELDS) {
			Query query = builder.createBooleanQuery(field, text, Occur.SHOULD);
			if (query != null) {
				result.add(query, Occur.SHOULD);
				any = true;
			}
		}
		return any ? result.build() : null;
	}

	/**
	 * The characteristic words of the given texts in both languages, {@code null} if there are
	 * none.
	 */
	public static Query like(IndexSearcher searcher, Analyzer analyzer, List<String> texts) throws IOException {
		MoreLikeThis mlt = new MoreLikeThis(searcher.getIndexReader());
		mlt.setAnalyzer(analyzer);
		mlt.setFieldNames(IndexSchema.WORD_FIELDS);
		mlt.setMinTermFreq(1);
		mlt.setMinDocFreq(1);
		BooleanQuery.Builder result = new BooleanQuery.Builder();
		boolean any = false;
		for (String field : IndexSchema.WORD_FIELDS) {
			Reader[] readers = texts.stream().map(StringReader::new).toArray(Reader[]::new);
			Query query = mlt.like(field, readers);
			if (query instanceof BooleanQuery bool && bool.clauses().isEmpty()) {
				continue;
			}
			result.add(query, Occur.SHOULD);
			any = true;
		}
		return any ? result.build() : null;
	}

	/**
	 * Searches both sides and fuses them per object.
	 */
	public static Result search(IndexSearcher searcher, Request request) throws IOException {
		Query filter = request.filter().query();
		int fetch = Math.max(1, request.depth() * Math.max(1, request.overfetch()));
		StoredFields stored = searcher.storedFields();
		Map<String, Candidate> candidates = new LinkedHashMap<>();
		int chunksRead = 0;
		boolean exhausted = true;

		if (request.words() != null) {
			Query query = request.words();
			if (filter != null) {
				query = new BooleanQuery.Builder().add(query, Occur.MUST).add(filter, Occur.FILTER).build();
			}
			TopDocs top = searcher.search(query, fetch);
			exhausted &= top.scoreDocs.length < fetch;
			int rank = 0;
			for (ScoreDoc hit : top.scoreDocs) {
				chunksRead++;
				String object = stored.document(hit.doc, OBJECT_ONLY).get(IndexSchema.OBJECT);
				Candidate candidate = candidates.computeIfAbsent(object, Candidate::new);
				if (candidate._wordRank == 0) {
					candidate._wordRank = ++rank;
					candidate._wordDoc = hit.doc;
				}
			}
		}

		if (request.vector() != null) {
			TopDocs top = searcher.search(new KnnFloatVectorQuery(IndexSchema.VECTOR, request.vector(), fetch, filter),
				fetch);
			boolean cut = false;
			int rank = 0;
			for (ScoreDoc hit : top.scoreDocs) {
				// The dot product score of Lucene is (1 + cosine) / 2 for unit vectors.
				float cosine = 2 * hit.score - 1;
				if (request.minSimilarity() > 0 && cosine < request.minSimilarity()) {
					cut = true;
					break;
				}
				chunksRead++;
				String object = stored.document(hit.doc, OBJECT_ONLY).get(IndexSchema.OBJECT);
				Candidate candidate = candidates.computeIfAbsent(object, Candidate::new);
				if (candidate._meaningRank == 0) {
					candidate._meaningRank = ++rank;
					candidate._meaningDoc = hit.doc;
					candidate._cosine = cosine;
				}
			}
			exhausted &= cut || top.scoreDocs.length < fetch;
		}

		List<Candidate> fused = new ArrayList<>(candidates.values());
		for (Candidate candidate : fused) {
			candidate._score = request.fusion().score(candidate._wordRank, candidate._meaningRank);
		}
		fused.sort(Comparator.comparingDouble((Candidate c) -> c._score).reversed());
		if (fused.size() > request.depth()) {
			fused = fused.subList(0, request.depth());
			exhausted = false;
		}

		List<ObjectHit> hits = new ArrayList<>(fused.size());
		for (Candidate candidate : fused) {
			int doc = candidate.bestDoc();
			chunksRead++;
			hits.add(new ObjectHit(candidate._object, StoredChunk.read(doc, stored.document(doc)),
				candidate._wordRank, candidate._meaningRank, candidate._cosine, candidate._score));
		}
		return new Result(hits, exhausted, chunksRead);
	}
}
