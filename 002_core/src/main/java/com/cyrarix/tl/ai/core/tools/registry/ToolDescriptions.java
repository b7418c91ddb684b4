package com.cyrarix.tl.ai.core.tools.registry;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.html.i18n.HtmlResKey;
import com.cyrarix.util.Resources;

import java.util.Locale;

/**
 * The English plain text of the labels and descriptions of tools, as a language model reads them.
 */
public final class ToolDescriptions {

	private ToolDescriptions() {
	}

	/**
	 * The English text of the key, or <code>null</code> for no key.
	 */
	public static String englishPlainText(ResKey key) {
		if (key == null) {
			return null;
		}
		String text = Resources.getInstance(Locale.ENGLISH).getString(key);
		return text == null ? null : text.strip();
	}

	/**
	 * The English text of the HTML key, with its markup removed and its entities resolved.
	 */
	public static String englishPlainText(HtmlResKey key) {
		if (key == null) {
			return null;
		}
		String html = englishPlainText(key.getKey());
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?i)<br\\s*/?>|</p>|</li>", "\n").replaceAll("<[^>]*>", "");
		text = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
			.replace("&nbsp;", " ").replace("&amp;", "&");
		return text.replaceAll("[ \\t]+", " ").replaceAll(" ?\\n ?", "\n").strip();
	}
}
