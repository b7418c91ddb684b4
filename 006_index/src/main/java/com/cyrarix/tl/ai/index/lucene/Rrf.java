package com.cyrarix.tl.ai.index.lucene;

/**
 * Reciprocal rank fusion: places are fused instead of scores, so neither of the two indexes
 * needs to be normalized against the other.
 */
public record Rrf(int k, double wordWeight, double meaningWeight) {

	/** The conventional constant with equal contributions of both indexes. */
	public static final Rrf DEFAULT = new Rrf(60, 1.0, 1.0);

	/** Contribution of the word index rank {@code rank}; 0 if the chunk did not rank. */
	public double word(int rank) {
		// Ranks count from 1; with k = 60 and weight 1, rank 1 gives 1/61 and rank 10 gives 1/70.
		return rank == 0 ? 0 : wordWeight / (k + rank);
	}

	/** Contribution of the meaning index rank {@code rank}; 0 if the chunk did not rank. */
	public double meaning(int rank) {
		return rank == 0 ? 0 : meaningWeight / (k + rank);
	}

	/** Fused score; higher is better. A rank of 0 means absent. */
	public double score(int wordRank, int meaningRank) {
		// A chunk ranked 1 in both indexes scores 2/61; ranked only by words it scores 1/61.
		return word(wordRank) + meaning(meaningRank);
	}
}
