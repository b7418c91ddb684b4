package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.ArchivedPage;

import java.util.Date;

/**
 * A source a research run read.
 */
public interface ResearchSourceBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.ResearchSource}.
	 */
	String RESEARCH_SOURCE_TYPE = "ResearchSource";

	/**
	 * Part name of {@link #getCited()}.
	 */
	String CITED_ATTR = "cited";

	/**
	 * Part name of {@link #getDisplayName()}.
	 */
	String DISPLAY_NAME_ATTR = "displayName";

	/**
	 * Part name of {@link #getFootnote()}.
	 */
	String FOOTNOTE_ATTR = "footnote";

	/**
	 * Part name of {@link #getKind()}.
	 */
	String KIND_ATTR = "kind";

	/**
	 * Part name of {@link #getObject()}.
	 */
	String OBJECT_ATTR = "object";

	/**
	 * Part name of {@link #getPage()}.
	 */
	String PAGE_ATTR = "page";

	/**
	 * Part name of {@link #getReadAt()}.
	 */
	String READ_AT_ATTR = "readAt";

	/**
	 * Part name of {@link #getTitle()}.
	 */
	String TITLE_ATTR = "title";

	/**
	 * Part name of {@link #getUrl()}.
	 */
	String URL_ATTR = "url";

	/**
	 * Whether the report cites the source.
	 */
	default Boolean getCited() {
		return (Boolean) tValueByName(CITED_ATTR);
	}

	/**
	 * Setter for {@link #getCited()}.
	 */
	default void setCited(Boolean newValue) {
		tUpdateByName(CITED_ATTR, newValue);
	}

	/**
	 * The name shown for the source.
	 */
	default String getDisplayName() {
		return (String) tValueByName(DISPLAY_NAME_ATTR);
	}

	/**
	 * Setter for {@link #getDisplayName()}.
	 */
	default void setDisplayName(String newValue) {
		tUpdateByName(DISPLAY_NAME_ATTR, newValue);
	}

	/**
	 * The footnote number in the report, or null.
	 */
	default Integer getFootnote() {
		return (Integer) tValueByName(FOOTNOTE_ATTR);
	}

	/**
	 * Setter for {@link #getFootnote()}.
	 */
	default void setFootnote(Integer newValue) {
		tUpdateByName(FOOTNOTE_ATTR, newValue);
	}

	/**
	 * The kind of the source, e.g. web.
	 */
	default String getKind() {
		return (String) tValueByName(KIND_ATTR);
	}

	/**
	 * Setter for {@link #getKind()}.
	 */
	default void setKind(String newValue) {
		tUpdateByName(KIND_ATTR, newValue);
	}

	/**
	 * The application object that was read, if any.
	 */
	default TLObject getObject() {
		return (TLObject) tValueByName(OBJECT_ATTR);
	}

	/**
	 * Setter for {@link #getObject()}.
	 */
	default void setObject(TLObject newValue) {
		tUpdateByName(OBJECT_ATTR, newValue);
	}

	/**
	 * The archived copy of a web page, if any.
	 */
	default ArchivedPage getPage() {
		return (ArchivedPage) tValueByName(PAGE_ATTR);
	}

	/**
	 * Setter for {@link #getPage()}.
	 */
	default void setPage(ArchivedPage newValue) {
		tUpdateByName(PAGE_ATTR, newValue);
	}

	/**
	 * When the source was read.
	 */
	default Date getReadAt() {
		return (Date) tValueByName(READ_AT_ATTR);
	}

	/**
	 * Setter for {@link #getReadAt()}.
	 */
	default void setReadAt(Date newValue) {
		tUpdateByName(READ_AT_ATTR, newValue);
	}

	/**
	 * The title of the source.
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
	 * The address of the source.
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
