/*
 * Stand-in for the host framework's resource key of an HTML text.
 */
package com.cyrarix.html.i18n;

import com.cyrarix.basic.util.ResKey;

/**
 * A resource key whose text is HTML.
 */
public interface HtmlResKey {

	/** The key of the HTML text. */
	ResKey getKey();
}
