/*
 * Stand-in for the host framework's XML escaping.
 */
package com.cyrarix.basic.xml;

/**
 * Escapes text for XML and HTML.
 */
public final class TagUtil {

	private TagUtil() {
	}

	/** The text with &amp;, &lt; and &gt; escaped. */
	public static String encodeXML(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The text escaped for an attribute value in double or single quotes. */
	public static String encodeXMLAttribute(String text) {
		return encodeXML(text).replace("\"", "&quot;").replace("'", "&#39;");
	}
}
