package com.cyrarix.tl.ai.index.query;

/**
 * Retrieval function of a search.
 */
public enum SearchMode {

	/** Words and meaning, fused by reciprocal rank fusion. */
	HYBRID,

	/** Words only: exact terms, keywords, model identifiers. */
	WORDS,

	/** Meaning only: paraphrases and colloquial wording. */
	MEANING
}
