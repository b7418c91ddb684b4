package com.cyrarix.tl.ai.index.embed;

import java.util.List;

/**
 * Converts text into fixed size vectors.
 * 
 * <p>
 * Implementations hide whether the vectors are computed locally or by a remote endpoint (e.g.
 * {@link OpenAiCompatibleEmbedder}). Close the instance when not needed anymore.
 * </p>
 */
public interface Embedder extends AutoCloseable {

	/**
	 * Identification of the model in use.
	 */
	String modelId();

	/**
	 * Number of dimensions of the returned vectors.
	 * 
	 * <p>
	 * Independent of the native dimension of the model, a lower value may be configured to save
	 * space in the vector index. In that case, the vectors are truncated (and renormalized).
	 * </p>
	 */
	int dimensions();

	/**
	 * Identifies this {@link Embedder} with regard to the vectors it creates.
	 * 
	 * <p>
	 * An index built with one {@link Embedder} must not be searched with an {@link Embedder} of a
	 * different fingerprint. Among others, the following is part of the fingerprint:
	 * </p>
	 * <ul>
	 * <li>The model</li>
	 * <li>The dimension</li>
	 * <li>The prefixes (query and passage)</li>
	 * <li>All settings of the implementation that change the vectors</li>
	 * </ul>
	 * 
	 * <p>
	 * The following is not part of it:
	 * </p>
	 * <ul>
	 * <li>The batch size</li>
	 * <li>The retry settings</li>
	 * </ul>
	 */
	String fingerprint();

	/**
	 * Embeds the given texts as passages (which are going to be searched in).
	 * 
	 * @param texts
	 *        The texts to embed, in order.
	 * @return The vectors in the order of the texts. Every vector has {@link #dimensions()}
	 *         dimensions and length 1.
	 * @throws EmbeddingException
	 *         If the vectors cannot be computed.
	 */
	List<float[]> embedPassages(List<String> texts) throws EmbeddingException;

	/**
	 * Embeds a query, which is going to be used to search.
	 * 
	 * @return A vector of {@link #dimensions()} dimensions and length 1.
	 * @throws EmbeddingException
	 *         If the vector cannot be computed.
	 */
	float[] embedQuery(String text) throws EmbeddingException;

	/**
	 * Implementations holding resources must override this. The default declares no checked
	 * exception, so callers can close any embedder without handling one.
	 */
	@Override
	default void close() {
		// Nothing to close by default.
	}

}
