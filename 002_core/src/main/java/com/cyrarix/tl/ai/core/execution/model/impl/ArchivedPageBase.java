package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;

import java.util.Date;

/**
 * A web page as an agent read it, kept for the sources that cite it.
 */
public interface ArchivedPageBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.ArchivedPage}.
	 */
	String ARCHIVED_PAGE_TYPE = "ArchivedPage";

	/**
	 * Part name of {@link #getContent()}.
	 */
	String CONTENT_ATTR = "content";

	/**
	 * Part name of {@link #getContentHash()}.
	 */
	String CONTENT_HASH_ATTR = "contentHash";

	/**
	 * Part name of {@link #getFetchedAt()}.
	 */
	String FETCHED_AT_ATTR = "fetchedAt";

	/**
	 * Part name of {@link #getHandle()}.
	 */
	String HANDLE_ATTR = "handle";

	/**
	 * Part name of {@link #getOwner()}.
	 */
	String OWNER_ATTR = "owner";

	/**
	 * Part name of {@link #getTitle()}.
	 */
	String TITLE_ATTR = "title";

	/**
	 * Part name of {@link #getUrl()}.
	 */
	String URL_ATTR = "url";

	/**
	 * The page content as Markdown.
	 */
	default String getContent() {
		return (String) tValueByName(CONTENT_ATTR);
	}

	/**
	 * Setter for {@link #getContent()}.
	 */
	default void setContent(String newValue) {
		tUpdateByName(CONTENT_ATTR, newValue);
	}

	/**
	 * The hash of the content.
	 */
	default String getContentHash() {
		return (String) tValueByName(CONTENT_HASH_ATTR);
	}

	/**
	 * Setter for {@link #getContentHash()}.
	 */
	default void setContentHash(String newValue) {
		tUpdateByName(CONTENT_HASH_ATTR, newValue);
	}

	/**
	 * When the page was read.
	 */
	default Date getFetchedAt() {
		return (Date) tValueByName(FETCHED_AT_ATTR);
	}

	/**
	 * Setter for {@link #getFetchedAt()}.
	 */
	default void setFetchedAt(Date newValue) {
		tUpdateByName(FETCHED_AT_ATTR, newValue);
	}

	/**
	 * The handle under which the copy is served.
	 */
	default String getHandle() {
		return (String) tValueByName(HANDLE_ATTR);
	}

	/**
	 * Setter for {@link #getHandle()}.
	 */
	default void setHandle(String newValue) {
		tUpdateByName(HANDLE_ATTR, newValue);
	}

	/**
	 * The account of the run that read the page.
	 */
	default Person getOwner() {
		return (Person) tValueByName(OWNER_ATTR);
	}

	/**
	 * Setter for {@link #getOwner()}.
	 */
	default void setOwner(Person newValue) {
		tUpdateByName(OWNER_ATTR, newValue);
	}

	/**
	 * The page title.
	 */
	default String getTitle() {
		return (String) tValueByName(TITLE_ATTR);
	}

	/**
	 * Setter for {@link #getTitle()}.
	 */
	default void setTitle(String newValue) {
		tUpdateByName(TITLE_ATTR, newValue);
	}

	/**
	 * The address of the page.
	 */
	default String getUrl() {
		return (String) tValueByName(URL_ATTR);
	}

	/**
	 * Setter for {@link #getUrl()}.
	 */
	default void setUrl(String newValue) {
		tUpdateByName(URL_ATTR, newValue);
	}
}
