/*
 * Stand-in for the host framework's HTML resource key over a plain resource key.
 */
package com.cyrarix.html.i18n;

import com.cyrarix.basic.util.ResKey;

/**
 * An {@link HtmlResKey} whose text is the one of a {@link ResKey}.
 */
public class DefaultHtmlResKey implements HtmlResKey {

	private final ResKey _key;

	/** Creates the HTML key over the given key. */
	public DefaultHtmlResKey(ResKey key) {
		_key = key;
	}

	@Override
	public ResKey getKey() {
		return _key;
	}

	@Override
	public String toString() {
		return String.valueOf(_key);
	}
}
