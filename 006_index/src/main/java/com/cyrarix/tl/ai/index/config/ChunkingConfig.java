package com.cyrarix.tl.ai.index.config;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.tl.ai.index.text.Chunker;

import java.util.regex.Pattern;

/**
 * Configuration of {@link Chunker}: how the texts are split into chunks.
 */
public interface ChunkingConfig extends ConfigurationItem {

	String MAX_CHARS = "max-chars";

	String OVERLAP_SENTENCES = "overlap-sentences";

	String PAGE_MARKER = "page-marker";

	String MAX_TEXT_CHARS = "max-text-chars";

	/**
	 * A chunk may have at most this many characters.
	 */
	@Name(MAX_CHARS)
	@IntDefault(1_200)
	int getMaxChars();

	/**
	 * The number of sentences of the previous chunk that are repeated at the front of the next
	 * one.
	 */
	@Name(OVERLAP_SENTENCES)
	@IntDefault(1)
	int getOverlapSentences();

	/**
	 * The regular expression marking the beginning of a page of the text. <code>null</code> or
	 * blank for none.
	 */
	@Name(PAGE_MARKER)
	@Nullable
	String getPageMarker();

	/**
	 * A text is cut off after at most this many characters.
	 */
	@Name(MAX_TEXT_CHARS)
	@IntDefault(2_000_000)
	int getMaxTextChars();

	/**
	 * Creates the {@link Chunker} for this configuration.
	 */
	static Chunker chunker(ChunkingConfig config) {
		// A blank page marker counts as none. The marker is compiled with MULTILINE, so ^ and $
		// match at each line, not only at the whole text.
		String pageMarker = config.getPageMarker();
		return new Chunker(config.getMaxChars(), config.getOverlapSentences(),
			pageMarker != null && !pageMarker.isBlank() ? Pattern.compile(pageMarker, Pattern.MULTILINE) : null);
	}

}
