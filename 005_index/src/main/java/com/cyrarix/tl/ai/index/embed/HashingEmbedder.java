package com.cyrarix.tl.ai.index.embed;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link Embedder} that carries no meaning at all.
 * 
 * <p>
 * Words are counted by a hash into a list of numbers. Texts with the same words come out the
 * same. Ranking by similarity is luck.
 * </p>
 * 
 * <p>
 * The instance keeps count of the texts it was given, and of the batches it took.
 * </p>
 */
public class HashingEmbedder extends AbstractEmbedder<HashingEmbedder.Config<?>> {

	/**
	 * Configuration of the {@link HashingEmbedder}.
	 */
	public interface Config<I extends HashingEmbedder> extends AbstractEmbedder.Config<I> {

		@StringDefault("hashing")
		@Name("model")
		String getModel();
	}

	// -- Code --------------------------------------------------------------------------------

	private final AtomicInteger _passages = new AtomicInteger();

	private final AtomicInteger _calls = new AtomicInteger();

	/**
	 * Creates a {@link HashingEmbedder}.
	 * 
	 * @param context
	 *        See {@link AbstractConfiguredInstance}.
	 * @param config
	 *        See {@link AbstractConfiguredInstance}.
	 */
	@CalledByReflection
	public HashingEmbedder(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/**
	 * Creates the {@link HashingEmbedder} with {@code dimensions} dimensions.
	 * 
	 * @param dimensions
	 *        The number of numbers per vector.
	 * @return The new {@link HashingEmbedder}.
	 */
	public static HashingEmbedder create(int dimensions) {
		return create("hashing", dimensions);
	}

	/**
	 * Creates the {@link HashingEmbedder} with {@code dimensions} dimensions.
	 * 
	 * @param model
	 *        The {@link #modelId()} to answer with.
	 * @param dimensions
	 *        The number of numbers per vector.
	 * @return The new {@link HashingEmbedder}.
	 */
	public static HashingEmbedder create(String model, int dimensions) {
		// The properties are set by their configuration names, so "dimensions" and "model" must
		// stay in step with the names in Config.
		Config<HashingEmbedder> config = TypedConfiguration.newConfigItem(Config.class);
		config.update(config.descriptor().getProperty("dimensions"), dimensions);
		config.update(config.descriptor().getProperty("model"), model);
		return new HashingEmbedder(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY, config);
	}

	@Override
	public String modelId() {
		return getConfig().getModel();
	}

	/**
	 * Number of texts that were embedded so far.
	 */
	public int texts() {
		return _passages.get();
	}

	/**
	 * Number of {@link #embedBatch(List)} calls that were made so far.
	 */
	public int calls() {
		return _calls.get();
	}

	@Override
	protected List<float[]> embedBatch(List<String> texts) {
		// Both counters grow before any embedding is done, so they also count a batch that fails
		// part way.
		_calls.incrementAndGet();
		_passages.addAndGet(texts.size());
		List<float[]> result = new ArrayList<>(texts.size());
		for (String text : texts) {
			result.add(embed(text, dimensions()));
		}
		return result;
	}

	/**
	 * The vector of the hashing embedding for {@code text}.
	 */
	public static float[] embed(String text, int dimensions) {
		float[] vector = new float[dimensions];
		// Splitting on runs of anything but letters and digits leaves an empty first word when the
		// text starts with such a character, which the check below skips.
		for (String word : text.toLowerCase(java.util.Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (word.isEmpty()) {
				continue;
			}
			int hash = word.hashCode();
			// The bucket is the hash modulo the dimensions, kept in range by floorMod even for
			// negative hashes; bit 16 of the hash gives the sign, so words in the same bucket may
			// cancel out.
			vector[Math.floorMod(hash, dimensions)] += (hash & 0x10000) == 0 ? 1 : -1;
		}
		// A text with no words, or whose words cancel, would give a zero vector that cannot be
		// normalized; it is mapped to the first axis instead.
		if (allZero(vector)) {
			vector[0] = 1;
		}
		return vector;
	}

	private static boolean allZero(float[] vector) {
		for (float x : vector) {
			if (x != 0) {
				return false;
			}
		}
		return true;
	}
}
