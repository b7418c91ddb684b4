package com.cyrarix.tl.ai.core.citation;

import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredType;

/**
 * The kinds of the sources a citation can name.
 */
public final class CitationKinds {

	/** The kind of a web page. */
	public static final String WEB = "web";

	/** The kind of an application object whose type is not known. */
	public static final String OBJECT = "object";

	private CitationKinds() {
		// Utility.
	}

	/**
	 * The kind of a source that is an application object: the name of its type, or
	 * {@link #OBJECT}.
	 */
	public static String objectKind(TLObject object) {
		TLStructuredType type = object == null ? null : object.tType();
		return type == null ? OBJECT : type.getName();
	}
}
