package com.velneria.timapi.protocol;

import java.util.Map;

/**
 * An XmlWriter which creates Xml where each element is in a new line.
 * This class is not thread safe!
 */
public class XmlWriterPretty extends XmlWriter {

	/**
	 * Creates XmlWriterPretty producing xml strings with single quotes and UTF-8-encoding.
	 */
	public XmlWriterPretty() {
		// The arguments reach only the base class. This writer always quotes with its own
		// single-quote delimiter and always declares UTF-8.
		super(false, false);
	}

	/**
	 * Creates XmlWriterPretty
	 * @param useDoubleQuotes passed to XmlWriter; this writer always uses single quotes
	 * @param ascii_enc passed to XmlWriter; this writer always declares UTF-8
	 */
	public XmlWriterPretty(boolean useDoubleQuotes, boolean ascii_enc) {
		// Neither argument changes this writer's output, for the same reason.
		super(useDoubleQuotes, ascii_enc);
	}
	
	/** Returns the string that is prepended to a new line for each further level in tree view, e.g. two spaces "  " */
	public String getIndent() {
		return m_indent;
	}
	
	/** This is used to create indentation. The string that is prepended to a new line for each further level in tree view, e.g. two spaces "  " .
	 * Only allowed in simple strings, no escaping.
	 */
	public void setIndent(String value) {
		// A null indent is rejected because StringBuilder would append the text "null" at every
		// level.
		if (value == null) {
			throw new IllegalArgumentException("indent is null");
		}
		m_indent = value;
	}

	/**
	 * Returns the line prefix.
	 * @return Default is empty string.
	 */
	public String getLinePrefix() {
		return m_linePrefix;
	}

	/**
	 * Sets the line prefix.
	 * @param value Must not be null.
	 */
	public void setLinePrefix(String value) {
		if (value == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		m_linePrefix = value;
	}

	/**
	 * Converts the specified node into a string. Any formatting of the string is not defined. Use this if you do not care about the formatting of the string.
	 */
	@Override
	public String writeXml(XmlNode xmlNode) {
		// Same as the base method; the two-argument call dispatches to the pretty version either
		// way.
		StringBuilder sb = new StringBuilder();
		writeXml(xmlNode, sb);
		return sb.toString();
	}

	/**
	 * Converts a specified node into an human readable string representation
	 * @param xmlNode
	 * @param xmlOutput
	 */
	@Override
	public void writeXml(XmlNode xmlNode, StringBuilder xmlOutput) {
		xmlOutput.append("<?xml version=");
		xmlOutput.append(m_stringDelimiter);
		xmlOutput.append("1.0");
		xmlOutput.append(m_stringDelimiter);
		xmlOutput.append(" encoding=");
		xmlOutput.append(m_stringDelimiter);
		xmlOutput.append("UTF-8");
		xmlOutput.append(m_stringDelimiter);
		// Every element, the last one included, ends with "\n", so the output always ends with a
		// newline.
		xmlOutput.append("?>\n");
		writeXml(xmlNode, xmlOutput, 0);
	}
	
	// Function for generating an XML-pretty-Document 
	protected void writeXml(XmlNode xmlNode, StringBuilder xmlNodeOutput, int indentDepth) {
		// The indent is repeated once per level, so depth 2 with "  " gives four spaces.
		// Non-whitespace indent would become character data between elements.
		writeIndent(xmlNodeOutput, indentDepth);
		xmlNodeOutput.append("<").append(xmlNode.getName());

		// Write attributes
		for(Map.Entry<String, String> attribute : xmlNode.getAttributes().entrySet()) {
			xmlNodeOutput.append(" ");
			xmlNodeOutput.append(attribute.getKey());
			xmlNodeOutput.append("=");
			xmlNodeOutput.append(m_stringDelimiter);
			escapeXmlString(xmlNodeOutput, attribute.getValue());
			xmlNodeOutput.append(m_stringDelimiter);
		}

		if (xmlNode.getChildren().isEmpty()) {
			// Text stays on the same line as its tags so that no indentation or newline leaks into
			// the text content.
			if (xmlNode.getTextContent().isEmpty()) {
				// No children / empty node: <foo />
				xmlNodeOutput.append("/>\n");
			}
			else {
				// XML-Node with text: <foo>Node content</foo>
				xmlNodeOutput.append(">");
				escapeXmlString(xmlNodeOutput, xmlNode.getTextContent());
				xmlNodeOutput.append("</").append(xmlNode.getName()).append(">\n");
			}
		}
		else {
			// XML-Node with children: <foo><bar ... /></foo>
			xmlNodeOutput.append(">\n");
			for(XmlNode child : xmlNode.getChildren()) {
				writeXml(child, xmlNodeOutput, indentDepth+1);
			}
			writeIndent(xmlNodeOutput, indentDepth);
			xmlNodeOutput.append("</").append(xmlNode.getName()).append(">\n");
		}
	}
	
	protected void writeIndent(StringBuilder xmlNodeOutput, int indentDepth) {
		xmlNodeOutput.append(m_linePrefix);
		for (int i = 0; i < indentDepth; ++ i) {
			xmlNodeOutput.append(m_indent);
		}
	}

	/**
	 * Mutable indent and prefix fields make an instance unsafe to share between threads while they
	 * are being set.
	 */
	private final String m_stringDelimiter = "'"; // Always '
	private String m_indent = "  ";
	private String m_linePrefix = "";
}
