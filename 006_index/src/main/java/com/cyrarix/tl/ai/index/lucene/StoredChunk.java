package com.cyrarix.tl.ai.index.lucene;

import org.apache.lucene.document.Document;

/**
 * Everything about a chunk that a hit and its citation need, read once from the stored
 * fields of its document.
 * 
 * @param doc
 *        Lucene document number.
 * @param object
 *        The object model identifier.
 * @param chunkId
 *        The id of the chunk.
 * @param attribute
 *        Attribute the text stems from.
 * @param locator
 *        Structured position of the text, parsed from {@link IndexSchema#LOCATOR}.
 * @param revision
 *        Object revision the chunk was indexed at.
 * @param text
 *        Displayed text.
 * @param textHash
 *        Hash of {@link #text}, to recognize unchanged chunks.
 * @param model
 *        Model the vector was computed with.
 */
public record StoredChunk(int doc, String object, String chunkId, String attribute, Locator locator, long revision,
		String text, String textHash, String model) {

	/** Reads all fields of {@code stored}. */
	public static StoredChunk read(int doc, Document stored) {
		// Requires a stored numeric revision field; a document without one fails here with a null
		// pointer.
		return new StoredChunk(doc,
			stored.get(IndexSchema.OBJECT),
			stored.get(IndexSchema.CHUNK),
			stored.get(IndexSchema.ATTRIBUTE),
			Locator.parse(stored.get(IndexSchema.LOCATOR)),
			stored.getField(IndexSchema.REVISION).numericValue().longValue(),
			stored.get(IndexSchema.TEXT),
			stored.get(IndexSchema.TEXT_HASH),
			stored.get(IndexSchema.MODEL));
	}
}
