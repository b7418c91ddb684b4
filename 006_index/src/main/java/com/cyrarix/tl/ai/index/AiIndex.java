package com.cyrarix.tl.ai.index;

import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.index.config.ChunkingConfig;
import com.cyrarix.tl.ai.index.config.IndexedTypeConfig;
import com.cyrarix.tl.ai.index.config.IndexedTypes;
import com.cyrarix.tl.ai.index.embed.Embedder;
import com.cyrarix.tl.ai.index.lucene.Generations;
import com.cyrarix.tl.ai.index.query.Hits;
import com.cyrarix.tl.ai.index.query.IndexSearch;
import com.cyrarix.tl.ai.index.query.ReadableScopes;
import com.cyrarix.tl.ai.index.query.SearchRequest;
import com.cyrarix.tl.ai.index.sync.IndexStatus;
import com.cyrarix.tl.ai.index.sync.IndexSync;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The running index of one {@link AiIndexService}: the sync that keeps it built and the search in
 * it, over the same indexed types, embedder and scope restriction.
 */
public final class AiIndex {

	private final AiIndexConfig _config;

	private final Embedder _embedder;

	private final IndexedTypes _types;

	private final IndexSync _sync;

	private final IndexSearch _search;

	/**
	 * Creates the index on the given storage directory, embedding with the given embedder (may be
	 * {@code null}).
	 */
	public AiIndex(AiIndexConfig config, Embedder embedder, Path root, KnowledgeBase kb) {
		_config = config;
		_embedder = embedder;
		// Resolving the types fails with IllegalArgumentException on an inconsistent
		// configuration, so nothing is built and no sync exists when the configuration is wrong.
		_types = new IndexedTypes(config.getTypes());
		// The flag after the embedder is true only when an embedder was configured but could not
		// be created, which tells the sync apart from an index configured for words alone.
		IndexSync.Settings settings = new IndexSync.Settings(kb, root, _types,
			ChunkingConfig.chunker(config.getChunking()), config.getChunking().getMaxTextChars(),
			embedder, config.getEmbedder() != null && embedder == null,
			fingerprint(config, embedder), config.getBatchSize(), config.getRevisionSlice(),
			config.getBuildStepMillis());
		_sync = new IndexSync(settings);
		// The search shares the sync, types and embedder with the build, so query vectors come
		// from the same embedder as the stored ones.
		_search = new IndexSearch(_sync, _types, embedder, new ReadableScopes(config.getReadableScopes()), kb,
			config.getMaxCandidates(), config.getMinSimilarity());
	}

	/**
	 * The fingerprint of the build, computed from the indexed types, the chunking and the
	 * embedder.
	 */
	public static String fingerprint(AiIndexConfig config, Embedder embedder) {
		// Each type configuration goes on its own line, so the order of the configured types is
		// part of the fingerprint: reordering them changes it.
		StringBuilder types = new StringBuilder();
		for (IndexedTypeConfig type : config.getTypes()) {
			types.append(TypedConfiguration.toString("type", type)).append('\n');
		}
		// Without an embedder the fingerprint uses "words", so removing or failing the embedder
		// yields a different fingerprint than any configured embedder.
		return Generations.fingerprint(types.toString(),
			TypedConfiguration.toString("chunking", config.getChunking()),
			embedder == null ? "words" : embedder.fingerprint());
	}

	/**
	 * Starts the sync; see {@link IndexSync#start()}.
	 */
	public void start() throws IOException {
		_sync.start();
	}

	/**
	 * Stops the sync; see {@link IndexSync#stop()}.
	 */
	public void stop() {
		_sync.stop();
	}

	/**
	 * The configuration of this index.
	 */
	public AiIndexConfig config() {
		return _config;
	}

	/**
	 * The configured embedder, or {@code null} when running on words alone.
	 */
	public Embedder embedder() {
		return _embedder;
	}

	/**
	 * The indexed types, resolved from the configuration.
	 */
	public IndexedTypes types() {
		return _types;
	}

	/**
	 * The sync keeping the index built.
	 */
	public IndexSync sync() {
		return _sync;
	}

	/**
	 * See {@link IndexSearch#search(SearchRequest, ModelSecurity)}.
	 */
	public Hits search(SearchRequest request, ModelSecurity security) {
		return _search.search(request, security);
	}

	/**
	 * See {@link IndexSearch#similar(TLObject, SearchRequest, ModelSecurity)}.
	 */
	public Hits similar(TLObject object, SearchRequest request, ModelSecurity security) {
		return _search.similar(object, request, security);
	}

	/**
	 * The search in this index.
	 */
	public IndexSearch searcher() {
		return _search;
	}

	/**
	 * The status of the build; see {@link IndexSync#status()}.
	 */
	public IndexStatus status() {
		return _sync.status();
	}

	/**
	 * See {@link IndexSync#awaitRevision(long, long)}.
	 */
	public boolean awaitRevision(long revision, long timeoutMillis) {
		return _sync.awaitRevision(revision, timeoutMillis);
	}

}
