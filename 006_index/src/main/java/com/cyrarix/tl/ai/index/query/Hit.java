package com.cyrarix.tl.ai.index.query;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.index.lucene.Locator;

/**
 * A search hit: the object and the part of it that matched.
 * 
 * @param object
 *        The hit object.
 * @param id
 *        The object model identifier.
 * @param label
 *        The object's label.
 * @param type
 *        The object's qualified type name.
 * @param part
 *        The attribute the matched text belongs to.
 * @param text
 *        The matched text itself.
 * @param locator
 *        Where the text stands within the attribute.
 * @param wordRank
 *        Rank in the word index; 0 if the object did not rank there.
 * @param meaningRank
 *        Rank in the meaning index; 0 if the object did not rank there.
 * @param cosine
 *        Cosine similarity of the match.
 * @param score
 *        Fused score; higher is better.
 * @param stale
 *        The object was modified after the matched text was indexed.
 */
public record Hit(TLObject object, String id, String label, String type, String part, String text, Locator locator,
		int wordRank, int meaningRank, float cosine, double score, boolean stale) {
}
