package com.cyrarix.tl.ai.index.lucene;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * One generation of the index: a plain Lucene index in one directory with one document per
 * chunk. Writes become visible to searches on {@link #refresh()} and durable on
 * {@link #commit(Map)}, which also stores the commit data (e.g. the watermark).
 */
public final class IndexGeneration implements AutoCloseable {

	/**
	 * A search within the current state of the index.
	 */
	@FunctionalInterface
	public interface SearcherCall<T> {

		/** Computes the result with the given searcher. */
		T apply(IndexSearcher searcher) throws IOException;
	}

	/**
	 * A chunk to write: everything of {@link StoredChunk} plus what the filters and the search
	 * need.
	 * 
	 * @param object
	 *        The id of the object the chunk was cut from.
	 * @param part
	 *        The name of the part of the object the text stems from.
	 * @param locator
	 *        Where the chunk stands within the part.
	 * @param types
	 *        The qualified names of the object's type and its generalizations.
	 * @param scopes
	 *        The ids of the object's scopes.
	 * @param keywords
	 *        The keyword values of the object, by keyword.
	 * @param revision
	 *        The revision the chunk was computed at.
	 * @param text
	 *        The text of the chunk.
	 * @param textHash
	 *        The hash of the embedded text, to reuse the vector of an unchanged text.
	 * @param model
	 *        The model the vector was computed with, {@code null} without a vector.
	 * @param vector
	 *        The meaning vector, {@code null} if there is none.
	 */
	public record ChunkDoc(String object, String part, Locator locator, List<String> types, List<String> scopes,
			Map<String, List<String>> keywords, long revision, String text, String textHash, String model,
			float[] vector) {

		/** The id of the chunk: object, part and number, e.g. "Doc:1#text#1". */
		public String chunkId() {
			return object + "#" + part + "#" + locator.chunk();
		}
	}

	private final Directory _directory;

	private final IndexWriter _writer;

	private final SearcherManager _searchers;

	private final Analyzer _analyzer;

	private volatile Map<String, String> _commitData;

	private IndexGeneration(Directory directory, IndexWriter writer, Analyzer analyzer, Map<String, String> commitData)
			throws IOException {
		_directory = directory;
		_writer = writer;
		_analyzer = analyzer;
		_commitData = commitData;
		_searchers = new SearcherManager(writer, null);
	}

	/**
	 * Opens the generation in {@code dir}, creating an empty index there if there is none.
	 */
	public static IndexGeneration open(Path dir) throws IOException {
		Files.createDirectories(dir);
		FSDirectory directory = FSDirectory.open(dir);
		try {
			Map<String, String> data = DirectoryReader.indexExists(directory)
				? Map.copyOf(SegmentInfos.readLatestCommit(directory).getUserData()) : Map.of();
			Analyzer analyzer = IndexSchema.analyzer();
			IndexWriterConfig config = new IndexWriterConfig(analyzer);
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			// Only an explicit commit makes writes durable, so the stored watermark never claims
			// more than the index holds.
			config.setCommitOnClose(false);
			return new IndexGeneration(directory, new IndexWriter(directory, config), analyzer, data);
		} catch (IOException | RuntimeException ex) {
			directory.close();
			throw ex;
		}
	}

	/**
	 * The analyzer of the word fields.
	 */
	public Analyzer analyzer() {
		return _analyzer;
	}

	/**
	 * Replaces all chunks of the object by the given ones; an empty list removes the object.
	 */
	public void replace(String object, List<ChunkDoc> chunks) throws IOException {
		List<Document> docs = new ArrayList<>(chunks.size());
		for (ChunkDoc chunk : chunks) {
			docs.add(document(chunk));
		}
		_writer.updateDocuments(new Term(IndexSchema.OBJECT, object), docs);
	}

	/**
	 * Removes all chunks of the object.
	 */
	public void delete(String object) throws IOException {
		_writer.deleteDocuments(new Term(IndexSchema.OBJECT, object));
	}

	private static Document document(ChunkDoc chunk) {
		Document doc = new Document();
		doc.add(new StringField(IndexSchema.OBJECT, chunk.object(), Field.Store.YES));
		doc.add(new StringField(IndexSchema.CHUNK, chunk.chunkId(), Field.Store.YES));
		for (String type : chunk.types()) {
			doc.add(new StringField(IndexSchema.TYPE, type, Field.Store.NO));
		}
		for (String scope : chunk.scopes()) {
			doc.add(new StringField(IndexSchema.SCOPE, scope, Field.Store.NO));
		}
		for (Map.Entry<String, List<String>> keyword : chunk.keywords().entrySet()) {
			for (String value : keyword.getValue()) {
				doc.add(new StringField(IndexSchema.keywordField(keyword.getKey()), value, Field.Store.NO));
			}
		}
		doc.add(new StringField(IndexSchema.ATTRIBUTE, chunk.part(), Field.Store.YES));
		doc.add(new StoredField(IndexSchema.LOCATOR, chunk.locator().toString()));
		doc.add(new StoredField(IndexSchema.REVISION, chunk.revision()));
		doc.add(new StoredField(IndexSchema.TEXT, chunk.text()));
		doc.add(new StringField(IndexSchema.TEXT_HASH, chunk.textHash(), Field.Store.YES));
		if (chunk.model() != null) {
			doc.add(new StringField(IndexSchema.MODEL, chunk.model(), Field.Store.YES));
		}
		doc.add(new TextField(IndexSchema.TEXT_DE, chunk.text(), Field.Store.NO));
		doc.add(new TextField(IndexSchema.TEXT_EN, chunk.text(), Field.Store.NO));
		if (chunk.vector() != null) {
			doc.add(new KnnFloatVectorField(IndexSchema.VECTOR, chunk.vector(), VectorSimilarityFunction.DOT_PRODUCT));
		}
		return doc;
	}

	/**
	 * Makes the writes so far visible to searches.
	 */
	public void refresh() throws IOException {
		_searchers.maybeRefreshBlocking();
	}

	/**
	 * Makes the writes so far durable together with the given commit data, and visible.
	 */
	public void commit(Map<String, String> userData) throws IOException {
		Map<String, String> data = Map.copyOf(userData);
		_writer.setLiveCommitData(data.entrySet());
		_writer.commit();
		_commitData = data;
		refresh();
	}

	/**
	 * The commit data of the last commit.
	 */
	public Map<String, String> commitData() {
		return _commitData;
	}

	/**
	 * The number of chunks visible to searches.
	 */
	public int chunkCount() throws IOException {
		refresh();
		return search(searcher -> searcher.getIndexReader().numDocs());
	}

	/**
	 * Runs the call with a searcher over the state of the last refresh. Calls may nest.
	 */
	public <T> T search(SearcherCall<T> call) throws IOException {
		IndexSearcher searcher = _searchers.acquire();
		try {
			return call.apply(searcher);
		} finally {
			_searchers.release(searcher);
		}
	}

	/**
	 * The visible chunks of the object, in the order they were written.
	 */
	public List<StoredChunk> chunksOf(String object) throws IOException {
		return search(searcher -> chunksOf(searcher, object));
	}

	/**
	 * The chunks of the object in the given searcher, in the order they were written.
	 */
	public static List<StoredChunk> chunksOf(IndexSearcher searcher, String object) throws IOException {
		TermQuery query = new TermQuery(new Term(IndexSchema.OBJECT, object));
		int count = searcher.count(query);
		List<StoredChunk> result = new ArrayList<>(count);
		if (count == 0) {
			return result;
		}
		TopDocs docs = searcher.search(query, count);
		int[] numbers = new int[docs.scoreDocs.length];
		for (int n = 0; n < numbers.length; n++) {
			numbers[n] = docs.scoreDocs[n].doc;
		}
		// A replacement writes the chunks of an object as one block, so document order is the
		// order of the chunks.
		Arrays.sort(numbers);
		StoredFields stored = searcher.storedFields();
		for (int doc : numbers) {
			result.add(StoredChunk.read(doc, stored.document(doc)));
		}
		return result;
	}

	/**
	 * The stored vectors of the given chunks by text hash and model, to reuse them for unchanged
	 * texts.
	 */
	public static Map<String, float[]> vectorsOf(IndexSearcher searcher, List<StoredChunk> chunks) throws IOException {
		Map<String, float[]> result = new HashMap<>();
		int[] docs = chunks.stream().mapToInt(StoredChunk::doc).toArray();
		Map<Integer, float[]> vectors = Vectors.read(searcher.getIndexReader(), IndexSchema.VECTOR, docs);
		for (StoredChunk chunk : chunks) {
			float[] vector = vectors.get(chunk.doc());
			if (vector != null && chunk.model() != null) {
				result.put(chunk.model() + "|" + chunk.textHash(), vector);
			}
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		try {
			_searchers.close();
		} finally {
			try {
				_writer.close();
			} finally {
				_directory.close();
			}
		}
	}
}
