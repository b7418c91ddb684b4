package com.cyrarix.tl.ai.core.tools.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the elements of an XML text together with their positions in it, so that a file can be
 * edited in place and keeps its layout, comments and formatting everywhere else.
 */
final class XmlSpans {

	private XmlSpans() {
	}

	/**
	 * One element: its name, attributes and children, and where it stands in the text.
	 */
	static final class Element {

		private final String _name;

		private final int _start;

		private final Map<String, String> _attributes = new LinkedHashMap<>();

		private final List<Element> _children = new ArrayList<>();

		private int _contentStart;

		private int _contentEnd;

		private int _end;

		private boolean _empty;

		Element(String name, int start) {
			_name = name;
			_start = start;
		}

		/** The tag name. */
		String name() {
			return _name;
		}

		/** The offset of the opening <code>&lt;</code>. */
		int start() {
			return _start;
		}

		/** The offset after the element's last character. */
		int end() {
			return _end;
		}

		/** The offset of the closing tag; for an empty element its end. */
		int contentEnd() {
			return _contentEnd;
		}

		/** Whether the element is written as <code>&lt;x/&gt;</code>. */
		boolean isEmpty() {
			return _empty;
		}

		/** The value of the attribute, or <code>null</code>. */
		String attribute(String name) {
			return _attributes.get(name);
		}

		/** The child elements in their order. */
		List<Element> children() {
			return _children;
		}

		/** The first child element of that name, or <code>null</code>. */
		Element child(String name) {
			for (Element child : _children) {
				if (child.name().equals(name)) {
					return child;
				}
			}
			return null;
		}

		/** The text content in the given XML, with CDATA sections and entities resolved. */
		String text(String xml) {
			StringBuilder result = new StringBuilder();
			int pos = _contentStart;
			while (pos < _contentEnd) {
				if (xml.startsWith("<![CDATA[", pos)) {
					int close = xml.indexOf("]]>", pos);
					result.append(xml, pos + 9, close);
					pos = close + 3;
				} else if (xml.startsWith("<!--", pos)) {
					pos = xml.indexOf("-->", pos) + 3;
				} else if (xml.charAt(pos) == '<') {
					pos = xml.indexOf('>', pos) + 1;
				} else {
					int next = xml.indexOf('<', pos);
					next = next < 0 || next > _contentEnd ? _contentEnd : next;
					result.append(decode(xml.substring(pos, next)));
					pos = next;
				}
			}
			return result.toString();
		}
	}

	/**
	 * The root element of the XML text.
	 *
	 * @throws IllegalArgumentException When the text is no well-formed XML.
	 */
	static Element parse(String xml) {
		List<Element> open = new ArrayList<>();
		Element root = null;
		int pos = 0;
		while (pos < xml.length()) {
			int lt = xml.indexOf('<', pos);
			if (lt < 0) {
				break;
			}
			if (xml.startsWith("<!--", lt)) {
				pos = skip(xml, lt, "-->");
			} else if (xml.startsWith("<![CDATA[", lt)) {
				pos = skip(xml, lt, "]]>");
			} else if (xml.startsWith("<?", lt)) {
				pos = skip(xml, lt, "?>");
			} else if (xml.startsWith("<!", lt)) {
				pos = skip(xml, lt, ">");
			} else if (xml.startsWith("</", lt)) {
				int gt = skip(xml, lt, ">");
				String name = xml.substring(lt + 2, gt - 1).strip();
				if (open.isEmpty() || !open.get(open.size() - 1).name().equals(name)) {
					throw new IllegalArgumentException("Unexpected closing tag </" + name + "> at offset " + lt + ".");
				}
				Element element = open.remove(open.size() - 1);
				element._contentEnd = lt;
				element._end = gt;
				pos = gt;
			} else {
				pos = openTag(xml, lt, open);
				Element element = open.get(open.size() - 1);
				if (open.size() > 1) {
					open.get(open.size() - 2)._children.add(element);
				} else if (root == null) {
					root = element;
				} else {
					throw new IllegalArgumentException("More than one root element.");
				}
				if (element._empty) {
					open.remove(open.size() - 1);
				}
			}
		}
		if (root == null) {
			throw new IllegalArgumentException("No root element.");
		}
		if (!open.isEmpty()) {
			throw new IllegalArgumentException("The element <" + open.get(open.size() - 1).name() + "> is not closed.");
		}
		return root;
	}

	private static int openTag(String xml, int lt, List<Element> open) {
		int pos = lt + 1;
		int nameEnd = pos;
		while (nameEnd < xml.length() && !Character.isWhitespace(xml.charAt(nameEnd)) && xml.charAt(nameEnd) != '>'
			&& xml.charAt(nameEnd) != '/') {
			nameEnd++;
		}
		Element element = new Element(xml.substring(pos, nameEnd), lt);
		pos = nameEnd;
		while (true) {
			while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos))) {
				pos++;
			}
			if (pos >= xml.length()) {
				throw new IllegalArgumentException("The tag <" + element.name() + "> is not closed.");
			}
			if (xml.startsWith("/>", pos)) {
				element._empty = true;
				element._contentStart = pos;
				element._contentEnd = pos;
				element._end = pos + 2;
				open.add(element);
				return pos + 2;
			}
			if (xml.charAt(pos) == '>') {
				element._contentStart = pos + 1;
				open.add(element);
				return pos + 1;
			}
			int eq = xml.indexOf('=', pos);
			if (eq < 0) {
				throw new IllegalArgumentException("Malformed attribute in <" + element.name() + "> at offset " + pos + ".");
			}
			String name = xml.substring(pos, eq).strip();
			int quote = eq + 1;
			while (quote < xml.length() && Character.isWhitespace(xml.charAt(quote))) {
				quote++;
			}
			char mark = quote < xml.length() ? xml.charAt(quote) : 0;
			if (mark != '"' && mark != '\'') {
				throw new IllegalArgumentException("Unquoted attribute '" + name + "' at offset " + quote + ".");
			}
			int close = xml.indexOf(mark, quote + 1);
			if (close < 0) {
				throw new IllegalArgumentException("Unclosed attribute '" + name + "' at offset " + quote + ".");
			}
			element._attributes.put(name, decode(xml.substring(quote + 1, close)));
			pos = close + 1;
		}
	}

	private static int skip(String xml, int from, String terminator) {
		int end = xml.indexOf(terminator, from);
		if (end < 0) {
			throw new IllegalArgumentException("Missing '" + terminator + "' after offset " + from + ".");
		}
		return end + terminator.length();
	}

	private static String decode(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
			.replace("&amp;", "&");
	}

	/**
	 * The blanks between the start of the line and the offset, or <code>null</code> when there is
	 * other text before the offset on its line.
	 */
	static String indentBefore(String xml, int offset) {
		int start = lineStart(xml, offset);
		String before = xml.substring(start, offset);
		return before.isBlank() ? before : null;
	}

	/** The offset of the start of the line that holds the offset. */
	static int lineStart(String xml, int offset) {
		return xml.lastIndexOf('\n', offset - 1) + 1;
	}

	/** The text escaped for an attribute value in double quotes. */
	static String attributeValue(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** The text as a CDATA section; a <code>]]&gt;</code> in it is split over two sections. */
	static String cdata(String text) {
		return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}
