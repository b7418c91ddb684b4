package com.cyrarix.tl.ai.index.lucene;

/**
 * Where a chunk stands within the text of its part.
 * 
 * @param chunk
 *        Number of the chunk within its part, counted from 0.
 * @param page
 *        The page the chunk is on; 0 before any page marker or without page markers.
 * @param start
 *        Offset of the first character of the chunk in the text of the part.
 * @param end
 *        Offset after the last character of the chunk in the text of the part.
 */
public record Locator(int chunk, int page, int start, int end) {

	/**
	 * Reads the form written by {@link #toString()}, e.g. "3/2/120-240"; {@code null} for a
	 * missing value.
	 */
	public static Locator parse(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.split("[/-]");
		return new Locator(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
			Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
	}

	/**
	 * The stored form: chunk, page and the offsets, e.g. "3/2/120-240".
	 */
	@Override
	public String toString() {
		return chunk + "/" + page + "/" + start + "-" + end;
	}
}
