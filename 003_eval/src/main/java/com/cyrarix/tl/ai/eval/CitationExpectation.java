package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.TagName;

/**
 * What the sources of the answer have to be: how many, from how many hosts, and how many links
 * of the answer may point to pages the run never read.
 */
@TagName(CitationExpectation.TAG_NAME)
public interface CitationExpectation extends Expectation {

	/** The tag name of this element. */
	String TAG_NAME = "citations";

	/** Configuration name of {@link #getMinSources()}. */
	String MIN_SOURCES = "min-sources";

	/** Configuration name of {@link #getMinDomains()}. */
	String MIN_DOMAINS = "min-domains";

	/** Configuration name of {@link #getMaxUnreadLinks()}. */
	String MAX_UNREAD_LINKS = "max-unread-links";

	/**
	 * The least number of cited sources.
	 */
	@Name(MIN_SOURCES)
	int getMinSources();

	/**
	 * The least number of distinct hosts among the cited sources.
	 */
	@Name(MIN_DOMAINS)
	int getMinDomains();

	/**
	 * The most links of the answer that point to no cited (read) page.
	 */
	@Name(MAX_UNREAD_LINKS)
	int getMaxUnreadLinks();

}
