package com.cyrarix.tl.ai.index;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.config.annotation.defaults.ItemDefault;
import com.cyrarix.basic.config.annotation.defaults.LongDefault;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.tl.ai.index.config.ChunkingConfig;
import com.cyrarix.tl.ai.index.config.IndexedTypeConfig;
import com.cyrarix.tl.ai.index.embed.Embedder;

import java.util.List;

/**
 * Declares what is indexed into the AI index and how: the embedder used to compute the vectors,
 * the chunking of the texts, the types with their texts, the scopes readable at search time, and
 * the settings of the sync.
 * 
 * <p>
 * The indexed types, the chunking and the embedder make up the fingerprint of the build.
 * </p>
 */
public interface AiIndexConfig extends ConfigurationItem {

	/**
	 * The name constants below are the configuration property names; renaming one changes the
	 * accepted configuration format.
	 */
	String LOCATION = "location";

	String EMBEDDER = "embedder";

	String CHUNKING = "chunking";

	String TYPES = "types";

	String READABLE_SCOPES = "readable-scopes";

	/**
	 * No default is declared, so the similarity threshold is the primitive default unless
	 * configured.
	 */
	String MIN_SIMILARITY = "min-similarity";

	/**
	 * Bounds how many hits a search considers before the similarity threshold and scope
	 * restriction apply.
	 */
	String MAX_CANDIDATES = "max-candidates";

	String BATCH_SIZE = "batch-size";

	String REVISION_SLICE = "revision-slice";

	/**
	 * Caps one build step; the build continues in later steps when this time is used up.
	 */
	String BUILD_STEP_MILLIS = "build-step-millis";

	/**
	 * The directory the index is stored in.
	 */
	@Name(LOCATION)
	@StringDefault("%VAR_PATH%/tl-ai-index")
	String getLocation();

	/**
	 * The embedder computing the vectors of texts; <code>null</code> indexes the words only.
	 * 
	 * <p>
	 * When the embedder cannot be created, an error is logged and the index is built and used as if
	 * <code>null</code> was configured here.
	 * </p>
	 */
	@Name(EMBEDDER)
	@Nullable
	PolymorphicConfiguration<? extends Embedder> getEmbedder();

	/**
	 * How the texts are split into chunks.
	 */
	@Name(CHUNKING)
	@ItemDefault
	ChunkingConfig getChunking();

	/**
	 * The types and texts to index.
	 */
	@Name(TYPES)
	@EntryTag("type")
	List<IndexedTypeConfig> getTypes();

	/**
	 * An expression restricting the scopes readable at search time; <code>null</code> for no such
	 * restriction.
	 */
	@Name(READABLE_SCOPES)
	@Nullable
	Expr getReadableScopes();

	/**
	 * Only search hits with at least this similarity are returned.
	 */
	@Name(MIN_SIMILARITY)
	float getMinSimilarity();

	/**
	 * The size of the candidate pool of one search.
	 */
	@Name(MAX_CANDIDATES)
	@IntDefault(2_000)
	int getMaxCandidates();

	/**
	 * The number of objects processed per batch during the sync.
	 */
	@Name(BATCH_SIZE)
	@IntDefault(64)
	int getBatchSize();

	/**
	 * The number of revisions handled in one step of the sync.
	 */
	@Name(REVISION_SLICE)
	@IntDefault(1_000)
	int getRevisionSlice();

	/**
	 * The time in milliseconds one build step may take.
	 */
	@Name(BUILD_STEP_MILLIS)
	@LongDefault(10_000)
	long getBuildStepMillis();

}
