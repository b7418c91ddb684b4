package com.cyrarix.tl.ai.index.sync;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.knowledge.event.ChangeSet;
import com.cyrarix.knowledge.event.ChangeSetReader;
import com.cyrarix.knowledge.event.ItemEvent;
import com.cyrarix.knowledge.objects.KnowledgeItem;
import com.cyrarix.knowledge.objects.KnowledgeObject;
import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.ReaderConfigBuilder;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.annotate.util.TLAnnotations;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.config.IndexedType;
import com.cyrarix.tl.ai.index.config.IndexedTypes;
import com.cyrarix.tl.ai.index.embed.Embedder;
import com.cyrarix.tl.ai.index.embed.EmbeddingException;
import com.cyrarix.tl.ai.index.lucene.Generations;
import com.cyrarix.tl.ai.index.lucene.IndexGeneration;
import com.cyrarix.tl.ai.index.lucene.IndexGeneration.ChunkDoc;
import com.cyrarix.tl.ai.index.lucene.IndexSchema;
import com.cyrarix.tl.ai.index.lucene.StoredChunk;
import com.cyrarix.tl.ai.index.text.Chunker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Keeps the index in step with the knowledge base.
 * 
 * <p>
 * A worker thread replays the change sets of the knowledge base after the watermark of the
 * serving generation into it, a slice of revisions at a time, and commits the new watermark with
 * it. When there is no generation, or its fingerprint differs from the configured one, or the
 * history after its watermark is no longer available, the worker builds a new generation over all
 * objects of the indexed types, in batches and time-bounded steps, while the old one keeps serving
 * (with words only, if its vectors stem from another embedder) and stays current. The new
 * generation then catches up with the history and takes over; the old one is deleted. Vectors of
 * unchanged texts are taken over instead of embedded again. The application's commits are never
 * blocked.
 * </p>
 */
public final class IndexSync {

	/** Commit data: the last revision the generation holds. */
	public static final String WATERMARK = "watermark";

	/** Commit data: the fingerprint the generation was built for. */
	public static final String FINGERPRINT = "fingerprint";

	/** Commit data: the fingerprint of the embedder of the vectors, "words" without. */
	public static final String EMBEDDER = "embedder";

	/** Commit data: the model of the vectors. */
	public static final String EMBEDDING_MODEL = "embeddingModel";

	private static final String WORDS = "words";

	/** Pause of the idle worker before it looks for new revisions again. */
	private static final long IDLE_MILLIS = 50;

	/** Pause of the worker after a failure. */
	private static final long FAILURE_MILLIS = 200;

	/**
	 * The settings of the sync.
	 * 
	 * @param kb
	 *        The knowledge base to follow.
	 * @param root
	 *        The directory of the generations.
	 * @param types
	 *        The indexed types.
	 * @param chunker
	 *        The chunking of the texts.
	 * @param maxTextChars
	 *        The most characters of a text taken into the index.
	 * @param embedder
	 *        The embedder of the vectors; {@code null} for words only.
	 * @param embedderMissing
	 *        Whether an embedder is configured that could not be created: then the serving
	 *        generation is kept instead of building one for words only.
	 * @param fingerprint
	 *        The fingerprint of the configuration; a generation of another one is built anew.
	 * @param batchSize
	 *        The most objects indexed at once.
	 * @param revisionSlice
	 *        The most revisions replayed at once.
	 * @param buildStepMillis
	 *        The longest time of one build step.
	 */
	public record Settings(KnowledgeBase kb, Path root, IndexedTypes types, Chunker chunker, int maxTextChars,
			Embedder embedder, boolean embedderMissing, String fingerprint, int batchSize, int revisionSlice,
			long buildStepMillis) {
	}

	/**
	 * The generation that serves searches.
	 * 
	 * @param index
	 *        The generation.
	 * @param vectors
	 *        Whether its vectors stem from the configured embedder, so that it can be searched by
	 *        meaning.
	 */
	public record Serving(IndexGeneration index, boolean vectors) {
	}

	/**
	 * A search in the serving generation.
	 */
	@FunctionalInterface
	public interface ServingCall<T> {

		/**
		 * Computes the result; {@code serving} is {@code null} while no generation serves.
		 */
		T apply(Serving serving) throws IOException;
	}

	/** A generation being written: the serving one or one being built. */
	private static final class Target {

		final int _number;

		final IndexGeneration _index;

		/** The embedder of its vectors; {@code null} writes words only. */
		final Embedder _embedder;

		final String _fingerprint;

		final String _embedderFingerprint;

		volatile long _watermark;

		long _committed;

		/** The objects of a build still to index; {@code null} before the build listed them. */
		List<ObjectKey> _pending;

		int _position;

		Target(int number, IndexGeneration index, Embedder embedder, String fingerprint, String embedderFingerprint,
				long watermark) {
			_number = number;
			_index = index;
			_embedder = embedder;
			_fingerprint = fingerprint;
			_embedderFingerprint = embedderFingerprint;
			_watermark = watermark;
			_committed = watermark;
		}
	}

	private final Settings _settings;

	private final Generations _generations;

	private final String _embedderFingerprint;

	private final ReadWriteLock _lock = new ReentrantReadWriteLock();

	private final Object _progress = new Object();

	private volatile Target _serving;

	private volatile Serving _servingView;

	private volatile Target _build;

	/** Objects of the serving generation whose chunks lack vectors of the configured embedder. */
	private final List<ObjectKey> _repair = new ArrayList<>();

	/** The number of objects queued for or in the repair. */
	private volatile int _repairing;

	private volatile Runnable _beforeCommit = () -> {
		// No hook.
	};

	private volatile boolean _stopped;

	private Thread _worker;

	private int _nextNumber;

	private volatile int _largestBatch;

	/**
	 * Creates the sync; nothing happens before {@link #start()}.
	 */
	public IndexSync(Settings settings) {
		_settings = settings;
		_generations = new Generations(settings.root());
		_embedderFingerprint = settings.embedder() == null ? WORDS : settings.embedder().fingerprint();
	}

	/**
	 * Opens the last complete generation and starts the worker that keeps it current and builds a
	 * new one where needed.
	 */
	public void start() throws IOException {
		Files.createDirectories(_settings.root());
		List<Integer> numbers = _generations.numbers();
		_nextNumber = numbers.isEmpty() ? 1 : numbers.get(numbers.size() - 1) + 1;
		Collections.reverse(numbers);
		Target serving = null;
		for (Integer number : numbers) {
			if (serving == null) {
				serving = open(number);
			} else {
				// An older or unfinished generation.
				deleteGeneration(number);
			}
		}
		_serving = serving;
		updateView();
		boolean current = serving != null && serving._fingerprint.equals(_settings.fingerprint());
		if (serving == null || !current && !_settings.embedderMissing()) {
			startBuild();
		} else if (serving._embedder != null) {
			findMissingVectors(serving);
		}
		_stopped = false;
		_worker = new Thread(() -> ThreadContextManager.inSystemInteraction(IndexSync.class, this::work),
			"AI index sync " + _settings.root());
		_worker.setDaemon(true);
		_worker.start();
	}

	/**
	 * Opens the generation, or deletes it and returns {@code null} when it was not finished or
	 * the history after its watermark is lost.
	 */
	private Target open(int number) throws IOException {
		IndexGeneration index = IndexGeneration.open(_generations.path(number));
		Map<String, String> data = index.commitData();
		String watermark = data.get(WATERMARK);
		if (watermark == null || data.get(FINGERPRINT) == null || !replayable(Long.parseLong(watermark))) {
			if (watermark != null) {
				Logger.info("The history after revision " + watermark + " of the AI index in "
					+ _generations.path(number) + " is lost; the index is built anew.", IndexSync.class);
			}
			index.close();
			deleteGeneration(number);
			return null;
		}
		String embedder = data.getOrDefault(EMBEDDER, WORDS);
		// The vectors of another embedder cannot be compared with the configured one's; such a
		// generation is written and searched with words only.
		Embedder compatible = _settings.embedder() != null && embedder.equals(_embedderFingerprint)
			? _settings.embedder() : null;
		return new Target(number, index, compatible, data.get(FINGERPRINT), embedder, Long.parseLong(watermark));
	}

	/**
	 * Whether the change sets after the watermark are all still available.
	 */
	private boolean replayable(long watermark) {
		long last = lastRevision();
		if (watermark > last) {
			return false;
		}
		if (watermark == last) {
			return true;
		}
		try (ChangeSetReader reader = _settings.kb().getChangeSetReader(ReaderConfigBuilder
			.createConfig(HistoryUtils.getRevision(watermark + 1), HistoryUtils.getRevision(watermark + 1)))) {
			ChangeSet first = reader.read();
			return first != null && first.getRevision() == watermark + 1;
		}
	}

	private void startBuild() throws IOException {
		int number = _nextNumber++;
		deleteGeneration(number);
		IndexGeneration index = IndexGeneration.open(_generations.path(number));
		_build = new Target(number, index, _settings.embedder(), _settings.fingerprint(), _embedderFingerprint, 0);
	}

	/**
	 * Queues the objects whose chunks have no vector of the embedder, e.g. because they were
	 * written while the embedder was missing.
	 */
	private void findMissingVectors(Target target) throws IOException {
		target._index.refresh();
		Set<ObjectKey> keys = target._index.search(searcher -> {
			BooleanQuery query = new BooleanQuery.Builder()
				.add(new MatchAllDocsQuery(), Occur.FILTER)
				.add(TermRangeQuery.newStringRange(IndexSchema.MODEL, null, null, true, true), Occur.MUST_NOT)
				.build();
			Set<ObjectKey> result = new LinkedHashSet<>();
			int count = searcher.count(query);
			if (count > 0) {
				TopDocs docs = searcher.search(query, count);
				for (ScoreDoc doc : docs.scoreDocs) {
					ObjectKey key = key(searcher.storedFields().document(doc.doc).get(IndexSchema.OBJECT));
					if (key != null) {
						result.add(key);
					}
				}
			}
			return result;
		});
		synchronized (_repair) {
			_repair.addAll(keys);
			_repairing = _repair.size();
		}
	}

	/**
	 * Stops the worker, commits what the serving generation holds and closes it.
	 */
	public void stop() {
		_stopped = true;
		synchronized (_progress) {
			_progress.notifyAll();
		}
		Thread worker = _worker;
		if (worker != null) {
			try {
				worker.join(60_000);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			_worker = null;
		}
		_lock.writeLock().lock();
		try {
			Target serving = _serving;
			if (serving != null) {
				try {
					commit(serving);
				} catch (IOException | RuntimeException ex) {
					Logger.error("The AI index cannot be committed on stop.", ex, IndexSync.class);
				}
				close(serving);
			}
			Target build = _build;
			if (build != null) {
				// An unfinished build is deleted on the next start.
				close(build);
			}
			_serving = null;
			_build = null;
			_servingView = null;
		} finally {
			_lock.writeLock().unlock();
		}
	}

	private static void close(Target target) {
		try {
			target._index.close();
		} catch (IOException ex) {
			Logger.error("Cannot close the AI index generation " + target._number + ".", ex, IndexSync.class);
		}
	}

	/**
	 * The status of the serving generation.
	 */
	public IndexStatus status() {
		Target serving = _serving;
		long indexed = serving == null ? 0 : serving._watermark;
		return new IndexStatus(indexed, Math.max(0, lastRevision() - indexed), servesVectors(), building());
	}

	/**
	 * Waits until the serving generation holds the given revision, at most {@code timeoutMillis}.
	 * 
	 * @return Whether the revision is reached.
	 */
	public boolean awaitRevision(long revision, long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (_progress) {
			while (!reached(revision)) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0 || _stopped) {
					break;
				}
				try {
					_progress.wait(wait);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			return reached(revision);
		}
	}

	private boolean reached(long revision) {
		Target serving = _serving;
		return serving != null && serving._watermark >= revision;
	}

	/**
	 * Runs the call with the serving generation, which stays open during the call; {@code null}
	 * while none serves.
	 */
	public <T> T withServing(ServingCall<T> call) throws IOException {
		_lock.readLock().lock();
		try {
			return call.apply(_servingView);
		} finally {
			_lock.readLock().unlock();
		}
	}

	/**
	 * Whether the serving generation can be searched by meaning.
	 */
	public boolean servesVectors() {
		Serving serving = _servingView;
		return serving != null && serving.vectors();
	}

	/**
	 * Whether a new generation is being built, or the serving one gets the vectors it lacks.
	 */
	public boolean building() {
		return _build != null || _repairing > 0;
	}

	/**
	 * Sets a hook run before each commit of the index; a failure of the hook fails the commit.
	 */
	public void setBeforeCommit(Runnable hook) {
		_beforeCommit = hook;
	}

	/**
	 * The most objects indexed at once so far.
	 */
	public int largestBatch() {
		return _largestBatch;
	}

	private void updateView() {
		Target serving = _serving;
		_servingView = serving == null ? null : new Serving(serving._index, serving._embedder != null);
	}

	private void work() {
		while (!_stopped) {
			boolean worked;
			try {
				worked = catchUp(_serving, true);
				worked |= repairStep();
				worked |= buildStep();
			} catch (IOException | RuntimeException ex) {
				Logger.error("The AI index sync failed, it tries again: " + ex.getMessage(), ex, IndexSync.class);
				pause(FAILURE_MILLIS);
				continue;
			}
			if (!worked) {
				pause(IDLE_MILLIS);
			}
		}
	}

	private void pause(long millis) {
		synchronized (_progress) {
			if (!_stopped) {
				try {
					_progress.wait(millis);
				} catch (InterruptedException ex) {
					_stopped = true;
				}
			}
		}
	}

	private void progress() {
		synchronized (_progress) {
			_progress.notifyAll();
		}
	}

	/**
	 * Replays one slice of the history into the target; commits the serving one.
	 * 
	 * @return Whether there was something to do.
	 */
	private boolean catchUp(Target target, boolean commit) throws IOException {
		if (target == null) {
			return false;
		}
		boolean worked = false;
		long last = lastRevision();
		if (target._watermark < last) {
			long to = Math.min(last, target._watermark + Math.max(1, _settings.revisionSlice()));
			Set<ObjectKey> touched = new LinkedHashSet<>();
			Set<ObjectKey> deleted = new LinkedHashSet<>();
			try (ChangeSetReader reader = _settings.kb().getChangeSetReader(ReaderConfigBuilder
				.createConfig(HistoryUtils.getRevision(target._watermark + 1), HistoryUtils.getRevision(to)))) {
				for (ChangeSet changes = reader.read(); changes != null; changes = reader.read()) {
					for (ItemEvent event : changes.getCreations()) {
						touched.add(event.getObjectId());
					}
					for (ItemEvent event : changes.getUpdates()) {
						touched.add(event.getObjectId());
					}
					for (ItemEvent event : changes.getDeletions()) {
						touched.remove(event.getObjectId());
						deleted.add(event.getObjectId());
					}
				}
			}
			for (ObjectKey key : deleted) {
				target._index.delete(key.asString());
			}
			index(target, new ArrayList<>(touched), target);
			target._index.refresh();
			target._watermark = to;
			progress();
			worked = true;
		}
		if (commit && target._committed < target._watermark) {
			commit(target);
			worked = true;
		}
		return worked;
	}

	private void commit(Target target) throws IOException {
		if (target._committed >= target._watermark) {
			return;
		}
		_beforeCommit.run();
		long watermark = target._watermark;
		Map<String, String> data = new HashMap<>();
		data.put(WATERMARK, Long.toString(watermark));
		data.put(FINGERPRINT, target._fingerprint);
		data.put(EMBEDDER, target._embedderFingerprint);
		if (target._embedder != null) {
			data.put(EMBEDDING_MODEL, target._embedder.modelId());
		}
		target._index.commit(data);
		target._committed = watermark;
	}

	/**
	 * Indexes the next batch of objects whose chunks lack vectors.
	 */
	private boolean repairStep() throws IOException {
		List<ObjectKey> batch = new ArrayList<>();
		synchronized (_repair) {
			while (!_repair.isEmpty() && batch.size() < batchSize()) {
				batch.add(_repair.remove(_repair.size() - 1));
			}
		}
		Target serving = _serving;
		if (batch.isEmpty() || serving == null) {
			return false;
		}
		try {
			index(serving, batch, serving);
			serving._index.refresh();
			// Committed by the next catch-up, or on stop.
			serving._committed = Math.min(serving._committed, serving._watermark - 1);
		} finally {
			synchronized (_repair) {
				_repairing = _repair.size();
			}
		}
		return true;
	}

	/**
	 * One step of the build: batches of objects for at most the step time, then the catch-up with
	 * the history and the switch.
	 */
	private boolean buildStep() throws IOException {
		Target build = _build;
		if (build == null) {
			return false;
		}
		if (build._pending == null) {
			// Changes committed while the objects are listed are replayed afterwards.
			build._watermark = lastRevision();
			build._committed = -1;
			build._pending = allObjects();
			build._position = 0;
		}
		long deadline = System.currentTimeMillis() + Math.max(1, _settings.buildStepMillis());
		Target serving = _serving;
		// Vectors are taken over from the serving generation only if the same embedder made them.
		Target source = serving != null && serving._embedder != null ? serving : null;
		while (build._position < build._pending.size() && System.currentTimeMillis() < deadline && !_stopped) {
			int end = Math.min(build._pending.size(), build._position + batchSize());
			index(build, build._pending.subList(build._position, end), source);
			build._position = end;
		}
		if (build._position < build._pending.size()) {
			return true;
		}
		long target = lastRevision();
		while (build._watermark < target && !_stopped) {
			catchUp(build, false);
		}
		if (_stopped) {
			return true;
		}
		commit(build);
		switchTo(build);
		return true;
	}

	private void switchTo(Target build) throws IOException {
		_lock.writeLock().lock();
		try {
			Target old = _serving;
			_serving = build;
			updateView();
			if (old != null) {
				close(old);
				deleteGeneration(old._number);
			}
		} finally {
			// The build is over once the replaced generation is gone.
			_build = null;
			_lock.writeLock().unlock();
		}
		synchronized (_repair) {
			_repair.clear();
			_repairing = 0;
		}
		Logger.info("The AI index generation " + build._number + " serves from revision " + build._watermark + ".",
			IndexSync.class);
		progress();
	}

	/**
	 * The keys of all objects of the indexed classes.
	 */
	private List<ObjectKey> allObjects() {
		Set<ObjectKey> result = new LinkedHashSet<>();
		Set<TLClass> classes = _settings.types().concreteClasses();
		Set<String> tables = new LinkedHashSet<>();
		for (TLClass type : classes) {
			tables.add(TLAnnotations.getTable(type));
		}
		for (String table : tables) {
			for (KnowledgeObject item : _settings.kb().getAllKnowledgeObjects(table)) {
				TLObject object = item.getWrapper();
				if (object != null && classes.contains(object.tType())) {
					result.add(item.getObjectKey());
				}
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * Indexes the given objects into the target in batches, taking over the vectors of unchanged
	 * texts from the source.
	 */
	private void index(Target target, List<ObjectKey> keys, Target source) throws IOException {
		for (int start = 0; start < keys.size(); start += batchSize()) {
			List<ObjectKey> batch = keys.subList(start, Math.min(keys.size(), start + batchSize()));
			_largestBatch = Math.max(_largestBatch, batch.size());
			indexBatch(target, batch, source);
		}
	}

	private void indexBatch(Target target, List<ObjectKey> batch, Target source) throws IOException {
		Map<String, List<ChunkDoc>> docs = new HashMap<>();
		List<String> order = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		List<int[]> missing = new ArrayList<>();
		Embedder embedder = target._embedder;
		for (ObjectKey key : batch) {
			String id = key.asString();
			KnowledgeItem item = _settings.kb().resolveObjectKey(key);
			TLObject object = item == null ? null : item.getWrapper();
			IndexedType type = object == null ? null : _settings.types().forObject(object);
			if (type == null) {
				target._index.delete(id);
				continue;
			}
			IndexedType.Content content;
			try {
				content = type.content(object, _settings.chunker(), _settings.maxTextChars());
			} catch (RuntimeException ex) {
				Logger.error("The object " + id + " cannot be indexed and is skipped: " + ex.getMessage(), ex,
					IndexSync.class);
				continue;
			}
			Map<String, float[]> known = source == null || embedder == null ? Map.of() : knownVectors(source, id);
			long revision = _settings.kb().getHistoryManager().getLastUpdate(item);
			List<ChunkDoc> chunks = new ArrayList<>();
			for (IndexedType.PendingChunk pending : content.chunks()) {
				String hash = hash(pending.embeddingText());
				float[] vector = embedder == null ? null : known.get(embedder.modelId() + "|" + hash);
				if (embedder != null && vector == null) {
					missing.add(new int[] { order.size(), chunks.size() });
					texts.add(pending.embeddingText());
				}
				chunks.add(new ChunkDoc(id, pending.part(), pending.chunk().locator(), content.types(),
					content.scopes(), content.keywords(), revision, pending.chunk().text(), hash,
					vector == null ? null : embedder.modelId(), vector));
			}
			order.add(id);
			docs.put(id, chunks);
		}
		if (!texts.isEmpty()) {
			try {
				List<float[]> vectors = embedder.embedPassages(texts);
				for (int n = 0; n < vectors.size(); n++) {
					int[] at = missing.get(n);
					List<ChunkDoc> chunks = docs.get(order.get(at[0]));
					ChunkDoc chunk = chunks.get(at[1]);
					chunks.set(at[1], new ChunkDoc(chunk.object(), chunk.part(), chunk.locator(), chunk.types(),
						chunk.scopes(), chunk.keywords(), chunk.revision(), chunk.text(), chunk.textHash(),
						embedder.modelId(), vectors.get(n)));
				}
			} catch (EmbeddingException ex) {
				// The chunks are written without vectors; a start with a working embedder embeds
				// them.
				Logger.warn("The texts of " + order.size() + " objects are indexed without meaning: "
					+ ex.getMessage(), IndexSync.class);
			}
		}
		for (String id : order) {
			target._index.replace(id, docs.get(id));
		}
	}

	/**
	 * The vectors of the object's chunks in the source by model and text hash.
	 */
	private static Map<String, float[]> knownVectors(Target source, String id) throws IOException {
		return source._index.search(searcher -> vectorsOf(searcher, id));
	}

	private static Map<String, float[]> vectorsOf(IndexSearcher searcher, String id) throws IOException {
		List<StoredChunk> chunks = IndexGeneration.chunksOf(searcher, id);
		return chunks.isEmpty() ? Map.of() : IndexGeneration.vectorsOf(searcher, chunks);
	}

	private int batchSize() {
		return Math.max(1, _settings.batchSize());
	}

	private long lastRevision() {
		return _settings.kb().getHistoryManager().getLastRevision();
	}

	private void deleteGeneration(int number) throws IOException {
		Path dir = _generations.path(number);
		if (!Files.exists(dir)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir)) {
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(path);
			}
		}
	}

	/**
	 * The key of an id as {@link ReadFilter#idOf(TLObject)} writes it, {@code null} for another
	 * form.
	 */
	private static ObjectKey key(String id) {
		int colon = id == null ? -1 : id.lastIndexOf(':');
		if (colon < 0) {
			return null;
		}
		try {
			return new ObjectKey(id.substring(0, colon), Long.parseLong(id.substring(colon + 1)));
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private static String hash(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return java.util.HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
