package com.cyrarix.tl.ai.core.research;

import com.cyrarix.basic.i18n.I18NConstantsBase;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.basic.util.ResKey1;

/**
 * I18N constants for the research report document.
 */
public class I18NConstants extends I18NConstantsBase {

	static {
		initConstants(I18NConstants.class);
	}

	/** {@link ResKey} for {@link ResearchDocument}: The report's date, below the title. */
	public static ResKey1 REPORT_META__DATE;

	/** {@link ResKey} for {@link ResearchDocument}: The status note of a partial report. */
	public static ResKey PARTIAL;

	/** {@link ResKey} for {@link ResearchDocument}: The heading above the source list. */
	public static ResKey SOURCES;

	/** {@link ResKey} for {@link ResearchDocument}: The link to the archived copy of a source. */
	public static ResKey ARCHIVED_COPY;

	/** {@link ResKey} for {@link ResearchDocument}: The date a source was read on. */
	public static ResKey1 READ_AT__DATE;

	/** {@link ResKey} for {@link ResearchDocument}: A name flagged as deleted. */
	public static ResKey1 DELETED__NAME;

	/** {@link ResKey} for {@link ResearchDocument}: The name of a source that has no title left. */
	public static ResKey DELETED_PAGE;

}
