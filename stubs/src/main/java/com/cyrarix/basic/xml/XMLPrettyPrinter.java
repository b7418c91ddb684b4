/*
 * Stand-in for the host framework's XML pretty printer, through the JDK's transformer.
 */
package com.cyrarix.basic.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Indents XML.
 */
public final class XMLPrettyPrinter {

	private XMLPrettyPrinter() {
	}

	/** The XML, indented. */
	public static String prettyPrint(String xml) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(
				"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
					+ "<xsl:strip-space elements='*'/><xsl:template match='@*|node()'><xsl:copy>"
					+ "<xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template></xsl:stylesheet>")));
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
			return out.toString();
		} catch (TransformerException ex) {
			throw new IllegalArgumentException("Not well-formed XML: " + ex.getMessage(), ex);
		}
	}
}
