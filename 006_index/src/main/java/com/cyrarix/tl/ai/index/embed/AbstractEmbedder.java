package com.cyrarix.tl.ai.index.embed;

import com.cyrarix.basic.config.AbstractConfiguredInstance;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.tl.ai.index.lucene.Vectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link Embedder} which applies the prefixes, the batching and the normalization of the vectors
 * according to the configuration.
 * 
 * @param <C>
 *        The configuration type.
 */
public abstract class AbstractEmbedder<C extends AbstractEmbedder.Config<?>> extends AbstractConfiguredInstance<C> implements Embedder {

	/** Configuration options of a {@link AbstractEmbedder}. */
	public interface Config<I extends AbstractEmbedder<?>> extends PolymorphicConfiguration<I> {

		/** Property name of {@link #getQueryPrefix()}. */
		String QUERY_PREFIX = "query-prefix";

		/** Property name of {@link #getPassagePrefix()}. */
		String PASSAGE_PREFIX = "passage-prefix";

		/** Property name of {@link #getDimensions()}. */
		String DIMENSIONS = "dimensions";

		/** Property name of {@link #getBatchSize()}. */
		String BATCH_SIZE = "batch-size";

		/** Text prepended to search queries, e.g. {@code "query: "} or {@code "search_query: "}. */
		@Name(QUERY_PREFIX)
		String getQueryPrefix();

		/**
		 * Text prepended to indexed passages, e.g. {@code "passage: "} or
		 * {@code "search_document: "}.
		 */
		@Name(PASSAGE_PREFIX)
		String getPassagePrefix();

		/**
		 * Number of dimensions stored in the vector index. Must not exceed the native dimension
		 * of the model. Longer vectors from the model are truncated and renormalized.
		 */
		@Name(DIMENSIONS)
		@Mandatory
		int getDimensions();

		/** Number of texts embedded in a single request. */
		@Name(BATCH_SIZE)
		@IntDefault(32)
		int getBatchSize();
	}

	/**
	 * Creates an {@link AbstractEmbedder}.
	 * 
	 * @param context
	 *        The context to collect instantiation errors in.
	 * @param config
	 *        The configuration of this instance.
	 */
	public AbstractEmbedder(InstantiationContext context, C config) {
		super(context, config);

		// Errors are reported to the context rather than thrown, so all configuration problems are
		// collected together.
		if (config.getDimensions() <= 0) {
			context.error("The number of dimensions of an embedder must be positive, not "
				+ config.getDimensions() + ".");
		}
		if (config.getBatchSize() <= 0) {
			context.error("The batch size of an embedder must be positive, not "
				+ config.getBatchSize() + ".");
		}
	}

	@Override
	public int dimensions() {
		return getConfig().getDimensions();
	}

	/**
	 * Combines the implementation class, the model, the dimensions, the prefixes and the
	 * {@link #fingerprintDetails()}.
	 */
	@Override
	public String fingerprint() {
		// Every part that changes the vectors is joined with "|", with a null prefix written as
		// empty. The batch size is deliberately left out, so changing it keeps existing indexes
		// usable.
		return getClass().getName() + "|" + modelId() + "|" + dimensions()
			+ "|" + prefix(getConfig().getQueryPrefix())
			+ "|" + prefix(getConfig().getPassagePrefix())
			+ "|" + fingerprintDetails();
	}

	/**
	 * Additional settings of the implementation which change the vectors, in the fixed order used
	 * for the {@link #fingerprint()}.
	 */
	protected String fingerprintDetails() {
		// Subclasses append their vector-relevant settings here; an empty string means no extra
		// settings.
		return "";
	}

	@Override
	public List<float[]> embedPassages(List<String> texts) throws EmbeddingException {
		List<float[]> result = new ArrayList<>(texts.size());
		int batch = getConfig().getBatchSize();
		String prefix = prefix(getConfig().getPassagePrefix());
		// Splits into batches of at most the batch size; e.g. 70 texts at 32 give batches of 32,
		// 32 and 6. An empty list makes no request and returns an empty list.
		for (int start = 0; start < texts.size(); start += batch) {
			List<String> part = texts.subList(start, Math.min(texts.size(), start + batch));
			List<String> prefixed = new ArrayList<>(part.size());
			for (String text : part) {
				prefixed.add(prefix + text);
			}
			// The count is checked against the unprefixed part, which has the same size as the
			// prefixed list sent.
			result.addAll(finish(embedBatch(prefixed), part.size()));
		}
		return result;
	}

	@Override
	public float[] embedQuery(String text) throws EmbeddingException {
		String prefixed = prefix(getConfig().getQueryPrefix()) + text;
		// A query is sent alone, without batching, and must come back as exactly one vector.
		return finish(embedBatch(List.of(prefixed)), 1).get(0);
	}

	/** Embeds the already prefixed texts. */
	protected abstract List<float[]> embedBatch(List<String> texts) throws EmbeddingException;

	/**
	 * Checks the count before anything else, so a short or long answer never pairs vectors with
	 * the wrong texts.
	 */
	private List<float[]> finish(List<float[]> raw, int expected) throws EmbeddingException {
		if (raw.size() != expected) {
			throw new EmbeddingException("Model '" + modelId() + "' returned " + raw.size()
				+ " vectors for " + expected + " texts.");
		}
		int dimensions = dimensions();
		List<float[]> result = new ArrayList<>(raw.size());
		for (float[] vector : raw) {
			// A vector shorter than the configured dimensions cannot be padded meaningfully, so it
			// fails instead of silently changing the index layout.
			if (vector.length < dimensions) {
				throw new EmbeddingException("Model '" + modelId() + "' returned vectors of "
					+ vector.length + " dimensions, but " + dimensions + " are configured.");
			}
			// Keep the first coordinates up to the configured dimensions.
			float[] cut = vector.length == dimensions ? vector : Arrays.copyOf(vector, dimensions);
			// Truncation comes before normalization, so the kept part has length 1 again; e.g. [3,
			// 4, 12] at 2 dimensions becomes [3, 4] and then [0.6, 0.8].
			result.add(Vectors.normalized(cut));
		}
		return result;
	}

	private static String prefix(String prefix) {
		return prefix == null ? "" : prefix;
	}

}
