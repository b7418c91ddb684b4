package com.cyrarix.tl.ai.index.query;

import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.knowledge.objects.KnowledgeItem;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.citation.CitationKinds;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.model.TidResolver;
import com.cyrarix.tl.ai.index.config.IndexedType;
import com.cyrarix.tl.ai.index.config.IndexedTypes;
import com.cyrarix.tl.ai.index.embed.Embedder;
import com.cyrarix.tl.ai.index.embed.EmbeddingException;
import com.cyrarix.tl.ai.index.lucene.HybridSearch;
import com.cyrarix.tl.ai.index.lucene.IndexFilter;
import com.cyrarix.tl.ai.index.lucene.IndexGeneration;
import com.cyrarix.tl.ai.index.lucene.IndexSchema;
import com.cyrarix.tl.ai.index.lucene.Rrf;
import com.cyrarix.tl.ai.index.lucene.StoredChunk;
import com.cyrarix.tl.ai.index.lucene.Vectors;
import com.cyrarix.tl.ai.index.sync.IndexStatus;
import com.cyrarix.tl.ai.index.sync.IndexSync;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.TLContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Reading service of the index: searches as the logged in user, records the read hits in
 * the run's reading list and waits for its own writes if asked to.
 */
public final class IndexSearch {

	/** Minimum depth of the fused lists. */
	private static final int MIN_DEPTH = 30;

	/** Overfetch factor passed to {@link HybridSearch.Request}. */
	private static final int OVERFETCH = 4;

	/** Most chunks a "similar" search averages; their mean represents the object. */
	private static final int SIMILAR_CHUNKS = 50;

	/** Resolver used in production: resolves the id and takes the read authority into account. */
	static final Resolver CHECKED = (id, security) -> {
		// Returning null here makes the candidate invisible, counted like any checked candidate.
		try {
			return TidResolver.resolve(id, security);
		} catch (IllegalArgumentException unknownId) {
			// Unknown, ambiguous or outside the model: skipped, just like an object the user
			// may not read.
			return null;
		}
	};

	private final IndexSync _sync;

	private final IndexedTypes _types;

	private final Embedder _embedder;

	private final ReadableScopes _scopes;

	private final KnowledgeBase _kb;

	private final int _maxCandidates;

	private final float _minSimilarity;

	private final Rrf _fusion;

	/**
	 * Not volatile; a replacement must happen before searches run concurrently.
	 */
	private Resolver _resolver = CHECKED;

	/** Chunk documents read by the last search. */
	private volatile int _lastChunksRead;

	/**
	 * Creates the search service.
	 * 
	 * @param maxCandidates
	 *        Largest number of different objects whose authority is checked for one request.
	 * @param minSimilarity
	 *        Minimum cosine for meaning hits.
	 */
	public IndexSearch(IndexSync sync, IndexedTypes types, Embedder embedder, ReadableScopes scopes, KnowledgeBase kb,
			int maxCandidates, float minSimilarity) {
		_sync = sync;
		_types = types;
		_embedder = embedder;
		_scopes = scopes;
		_kb = kb;
		_maxCandidates = maxCandidates;
		_minSimilarity = minSimilarity;
		_fusion = Rrf.DEFAULT;
	}

	/** Replaces the resolver of hit objects. */
	void setResolver(Resolver resolver) {
		_resolver = resolver;
	}

	/** Number of chunk documents the last search read. */
	int lastChunksRead() {
		return _lastChunksRead;
	}

	/**
	 * Searches and adds the read hits to the run's reading list.
	 * 
	 * If the meaning search is unavailable, a hybrid search falls back to words and says so
	 * in its notice; a meaning only search returns no hits.
	 */
	public Hits search(SearchRequest request, ModelSecurity security) {
		// The reader check comes first, so even a blank query in a system context is refused.
		refuseWithoutReader();
		if (request.query() == null || request.query().isBlank()) {
			return empty(request.mode(), "The query has no word to search for.");
		}
		// Waiting happens before entering the serving index, so the search sees the awaited
		// revision.
		awaitIfAsked(request);
		IndexFilter filter = filter(request, security);
		if (filter == null) {
			return empty(request.mode(), "Nothing to search: none of the requested types is indexed.");
		}
		// Embedding runs outside the serving callback, keeping the slow model call out of any
		// index hold.
		QueryVector query = embed(request);
		try {
			return _sync.withServing(serving -> {
				if (serving == null) {
					return empty(request.mode(), "The index is being built and cannot be searched yet.");
				}
				SearchMode mode = request.mode();
				String notice = null;
				float[] vector = null;
				if (mode != SearchMode.WORDS) {
					String problem = meaningUnavailable(serving);
					if (problem == null) {
						vector = query.vector();
						problem = query.problem();
					}
					// No problem but no vector means the embedder was skipped, for example because
					// vectors are not served.
					if (problem == null && vector == null) {
						problem = "The meaning search is not available now; these hits come from words only.";
					}
					if (problem != null) {
						// A request that searches meaning alone gets an empty result instead
						// of a silent metric switch; a hybrid request falls back to words.
						if (mode == SearchMode.MEANING) {
							return empty(mode, problem);
						}
						mode = SearchMode.WORDS;
						notice = problem;
					}
				}
				// Only meaning searches skip words; words() may still return null if the analyzer
				// leaves no term.
				Query words = mode == SearchMode.MEANING ? null
					: HybridSearch.words(serving.index().analyzer(), request.query());
				if (words == null && vector == null) {
					return empty(mode, "The query has no word to search for.");
				}
				return page(serving.index(), words, vector, filter, request.limit(), security, mode, notice);
			});
		} catch (IOException ex) {
			throw new IllegalStateException("The index cannot be read: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Resolves a hit's model identifier to the object, or {@code null} if it is not visible.
	 */
	@FunctionalInterface
	interface Resolver {
		TLObject resolve(String id, ModelSecurity security);
	}

	/**
	 * Meaning vector of the query, or the reason for its absence.
	 */
	private record QueryVector(float[] vector, String problem) {
	}

	private QueryVector embed(SearchRequest request) {
		if (request.mode() == SearchMode.WORDS || _embedder == null || !_sync.servesVectors()) {
			return new QueryVector(null, null);
		}
		try {
			return new QueryVector(_embedder.embedQuery(request.query()), null);
		} catch (EmbeddingException ex) {
			return new QueryVector(null,
				"The meaning search is not available now (" + ex.getMessage()
				+ "); these hits come from words only.");
		}
	}

	/**
	 * Objects similar to {@code object}, from the mean of its own chunk vectors and the
	 * words of its chunk texts.
	 * 
	 * @throws IllegalArgumentException
	 *         If the object is {@code null} or not readable.
	 */
	public Hits similar(TLObject object, SearchRequest request, ModelSecurity security) {
		refuseWithoutReader();
		// Unknown and unreadable objects get the same message, so existence is not disclosed.
		if (object == null || !security.canRead(object)) {
			throw new IllegalArgumentException("No such object.");
		}
		awaitIfAsked(request);
		String id = ReadFilter.idOf(object);
		IndexFilter filter = filter(request, security);
		if (filter == null) {
			return empty(request.mode(), "Nothing to search: none of the requested types is indexed.");
		}
		// The object is trivially similar to itself.
		IndexFilter others = filter.excluding(Set.of(id));
		try {
			return _sync.withServing(serving -> {
				if (serving == null) {
					return empty(request.mode(), "The index is being built and cannot be searched yet.");
				}
				IndexGeneration index = serving.index();
				return index.search(searcher -> {
					// Only chunks whose attributes the user may read anchor the search, so
					// unreadable text never shapes the query.
					List<StoredChunk> readable = readableChunks(searcher, object, id, security);
					if (readable.isEmpty()) {
						return empty(request.mode(), "The object has no indexed text you may read.");
					}
					SearchMode mode = request.mode();
					String notice = null;
					float[] vector = null;
					if (mode != SearchMode.WORDS) {
						String problem = meaningUnavailable(serving);
						if (problem == null) {
							int[] docs = readable.stream().mapToInt(StoredChunk::doc).toArray();
							vector = Vectors.mean(Vectors.readAll(searcher.getIndexReader(), IndexSchema.VECTOR, docs));
						}
						if (vector == null) {
							if (mode == SearchMode.MEANING) {
								// A null problem here means the object's chunks carry no vectors
								// in the index.
								return empty(mode, problem == null ? "The object has no vector." : problem);
							}
							mode = SearchMode.WORDS;
							notice = problem;
						}
					}
					Query words = null;
					if (mode != SearchMode.MEANING) {
						// Words of the chunk texts the user may read.
						List<String> texts = new ArrayList<>();
						for (StoredChunk chunk : readable) {
							texts.add(chunk.text());
						}
						// Reads from the same searcher so terms come from the same generation as
						// the chunks.
						words = HybridSearch.like(searcher, index.analyzer(), texts);
					}
					if (words == null && vector == null) {
						return empty(mode, "The object's text has nothing to compare with.");
					}
					return page(index, words, vector, others, request.limit(), security, mode, notice);
				});
			});
		} catch (IOException ex) {
			throw new IllegalStateException("The index cannot be read: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The stored chunks of {@code id} the user may see, at most {@link #SIMILAR_CHUNKS}.
	 * Only the first that pass anchor the similarity.
	 */
	private List<StoredChunk> readableChunks(IndexSearcher searcher, TLObject object, String id, ModelSecurity security)
			throws IOException {
		IndexedType type = _types.forObject(object);
		List<StoredChunk> result = new ArrayList<>();
		if (type == null) {
			return result;
		}
		for (StoredChunk chunk : IndexGeneration.chunksOf(searcher, id)) {
			// The limit counts readable chunks, not chunks inspected.
			if (result.size() >= SIMILAR_CHUNKS) {
				break;
			}
			if (mayRead(object, type, chunk.attribute(), security)) {
				result.add(chunk);
			}
		}
		return result;
	}

	/**
	 * Refuses a search in a system context or without a user account: rights are only
	 * checked in the name of a user.
	 */
	private void refuseWithoutReader() {
		// Both a non-system context and a logged-in user are required.
		if (!ThreadContext.isSystemContext() && TLContext.currentUser() != null) {
			return;
		}
		throw new SearchRefusedException(
			"This search runs without a user account, in a system context where the application checks no rights. "
					+ "The index is only searched in the name of the user the run acts for.");
	}

	private void awaitIfAsked(SearchRequest request) {
		// A minimum revision of zero or less means no wait.
		if (request.minRevision() > 0) {
			_sync.awaitRevision(request.minRevision(), request.waitMillis());
		}
	}

	/**
	 * Reason why the meaning component is down, or {@code null} if it serves.
	 * 
	 * While the index is rebuilt for another embedding model, it serves words alone.
	 */
	private String meaningUnavailable(IndexSync.Serving serving) {
		if (_embedder == null) {
			return "The meaning search is not configured or its model is not installed; these hits come from words only.";
		}
		if (!serving.vectors()) {
			return "The index is being rebuilt for another embedding model; until then it searches words only.";
		}
		return null;
	}

	/**
	 * Filter of a request: the requested or configured types, keywords and readable
	 * scopes; {@code null} if there is no type to search.
	 */
	private IndexFilter filter(SearchRequest request, ModelSecurity security) {
		// Copies, since the request's sets must not change and the order is kept.
		Set<String> types = new LinkedHashSet<>(request.types());
		Set<String> configured = new LinkedHashSet<>(_types.names());
		if (types.isEmpty()) {
			types.addAll(configured);
		}
		if (types.isEmpty()) {
			return null;
		}
		Map<String, Set<String>> keywords = request.filters();
		IndexFilter filter = new IndexFilter(types, null, keywords, Set.of());
		// Readable scopes are computed per search, so rights changes apply at once; the returned
		// set is mutated below.
		Set<String> readable = _scopes.of(security);
		if (readable == null) {
			// No readable scope restriction is configured.
			if (request.scopes().isEmpty()) {
				return filter;
			}
			return filter.withScopes(request.scopes());
		}
		// Objects of unscoped types pass without a scope.
		Set<String> unscoped = new HashSet<>();
		for (IndexedType type : _types.all()) {
			if (!type.scoped()) {
				unscoped.add(TLModelUtil.qualifiedName(type.type()));
			}
		}
		// Requested scopes narrow the readable ones and exclude the unscoped types.
		if (!request.scopes().isEmpty()) {
			// A requested scope the user may not read is dropped; an empty intersection finds only
			// nothing.
			readable.retainAll(request.scopes());
			// Naming scopes asks for scoped objects only, so unscoped types no longer pass.
			unscoped.clear();
		}
		return filter.withScopes(readable, unscoped);
	}

	/**
	 * First page of hits: deepens the fused lists until {@code limit} objects passed the
	 * authority checks, but never beyond the maximum number of checked candidates.
	 */
	private Hits page(IndexGeneration index, Query words, float[] vector,
			IndexFilter filter, int limit, ModelSecurity security, SearchMode mode, String notice) throws IOException {
		Map<String, Hit> checked = new HashMap<>();
		int chunksRead = 0;
		// With limit 10 and at most 200 candidates the first depth is 30, then 60, 120, 200.
		int depth = Math.min(_maxCandidates, Math.max(MIN_DEPTH, limit * 3));
		while (true) {
			// A final copy, since the lambda cannot capture the changing depth.
			int fixedDepth = depth;
			HybridSearch.Result result = index.search(searcher -> HybridSearch.search(searcher,
				new HybridSearch.Request(words, vector, filter, fixedDepth, OVERFETCH, _fusion,
					_minSimilarity)));
			chunksRead += result.chunksRead();
			List<Hit> page = new ArrayList<>(limit);
			boolean authorized = true;
			for (HybridSearch.ObjectHit candidate : result.hits()) {
				if (page.size() >= limit) {
					// More hits exist beyond this page, so more results are reported.
					authorized = false;
					break;
				}
				Hit hit;
				// Checks are cached across rounds, so deepening costs checks only for new objects;
				// rejections are cached as null.
				if (checked.containsKey(candidate.object())) {
					hit = checked.get(candidate.object());
				} else {
					// The candidate cap bounds authority checks per request, even when few pass.
					if (checked.size() >= _maxCandidates) {
						authorized = false;
						break;
					}
					// Each filtered keyword's source attributes must be readable, or the filter
					// would reveal their values.
					hit = check(candidate, filter.keywords().keySet(), security);
					checked.put(candidate.object(), hit);
				}
				if (hit != null) {
					page.add(hit);
				}
			}
			boolean moreAvailable = !authorized;
			moreAvailable |= !result.exhausted();
			// Stops on a full page, an exhausted result or the candidate cap; otherwise depth
			// doubles.
			if (page.size() >= limit || result.exhausted() || depth >= _maxCandidates
					|| checked.size() >= _maxCandidates) {
				register(page);
				// Published once per search, after all rounds.
				_lastChunksRead = chunksRead;
				IndexStatus status = _sync.status();
				return new Hits(List.copyOf(page), moreAvailable, mode,
					status.indexedRevision(), status.pendingRevisions(), notice);
			}
			depth = Math.min(_maxCandidates, depth * 2);
		}
	}

	/**
	 * The hit, or {@code null} if {@code candidate} is not visible to the user: gone,
	 * not resolvable, not of a configured type, not readable, or carrying a keyword whose
	 * source attribute the user may not read.
	 */
	private Hit check(HybridSearch.ObjectHit candidate, Set<String> keywords, ModelSecurity security) {
		TLObject object = _resolver.resolve(candidate.object(), security);
		if (object == null) {
			return null;
		}
		IndexedType type = _types.forObject(object);
		StoredChunk chunk = candidate.chunk();
		if (type == null || !mayRead(object, type, chunk.attribute(), security)) {
			return null;
		}
		for (String keyword : keywords) {
			if (!mayReadAll(object, type.keywordAttributes(keyword, object), security)) {
				return null;
			}
		}
		return new Hit(object,
			candidate.object(),
			MetaLabelProvider.INSTANCE.getLabel(object),
			TLModelUtil.qualifiedName(object.tType()),
			chunk.attribute(),
			chunk.text(),
			chunk.locator(),
			candidate.wordRank(),
			candidate.meaningRank(),
			candidate.cosine(),
			candidate.score(),
			stale(object, chunk));
	}

	/** Whether {@code attribute} of {@code object} is a configured part and readable. */
	private static boolean mayRead(TLObject object, IndexedType type, String attribute, ModelSecurity security) {
		IndexedType.Part part = type.part(attribute);
		if (part == null) {
			return false;
		}
		return mayReadAll(object, part.readAttributes(object), security);
	}

	/**
	 * Whether every one of {@code attributes} is readable; {@code false} if there are none.
	 */
	private static boolean mayReadAll(TLObject object, List<TLStructuredTypePart> attributes,
			ModelSecurity security) {
		if (attributes == null || attributes.isEmpty()) {
			return false;
		}
		for (TLStructuredTypePart attribute : attributes) {
			if (!security.canRead(object, attribute)) {
				return false;
			}
		}
		return true;
	}

	/** Whether {@code object} changed after {@code chunk} was indexed. */
	private boolean stale(TLObject object, StoredChunk chunk) {
		KnowledgeItem item = object.tHandle();
		// Objects without a handle are never reported stale.
		return item != null && _kb.getHistoryManager().getLastUpdate(item) > chunk.revision();
	}

	/**
	 * Adds the hits to the reading list bound to the run; nothing without a binding.
	 */
	private static void register(List<Hit> hits) {
		ReadingList list = ReadingListBinding.current();
		if (list == null) {
			return;
		}
		for (Hit hit : hits) {
			ReadSource known = list.find(hit.id());
			// What was read from an object is the sum of its chunk texts; a source only
			// ever grows.
			String text;
			// The text accumulates per object, so later hits add their chunks to what was recorded
			// earlier.
			if (known == null || known.text().isEmpty()) {
				text = hit.text();
			} else if (known.text().contains(hit.text())) {
				text = known.text();
			} else {
				text = known.text() + "\n[...]\n" + hit.text();
			}
			list.add(ReadSource.of(CitationKinds.objectKind(hit.object()),
				hit.id(),
				hit.label()).withText(text));
		}
	}

	/**
	 * Index status is still read, so empty results report freshness too.
	 */
	private Hits empty(SearchMode mode, String notice) {
		IndexStatus status = _sync.status();
		return new Hits(List.of(),
			false,
			mode,
			status.indexedRevision(),
			status.pendingRevisions(),
			notice);
	}
}
