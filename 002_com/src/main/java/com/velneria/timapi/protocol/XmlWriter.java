package com.velneria.timapi.protocol;

import java.util.Map;

/**
 *
 * Converts an XML-Node tree to a string.
 */
public class XmlWriter {

	/**
	 * Creates an XmlWriter producing UTF-8-encoded strings with double quotes
	 */
	public XmlWriter() {
		// Defaults to double quotes and a UTF-8 declaration.
		stringDelimiter = '"';
		encoding = "UTF-8";
	}
	
	/**
	 *
	 * @param useDoubleQuotes Selects if the string delimiter is a double quote or a single quote
	 * @param asciiEncoding Selects whether the output is should use US-ASCII instead of UTF-8
	 */
	public XmlWriter(boolean useDoubleQuotes, boolean asciiEncoding) {
		if (useDoubleQuotes) {
			stringDelimiter = '"';
		}
		else {
			stringDelimiter = '\'';
		}
		
		if (asciiEncoding) {
			encoding = "US-ASCII";
		}
		else {
			encoding = "UTF-8";			
		}
	}
	
	/**
	 * Writes XML string
	 * @param node
	 * @return XML string
	 */
	public String writeXml(XmlNode node) {
		StringBuilder sb = new StringBuilder();
		writeXml(node, sb);
		return sb.toString();
	}

	/**
	 * Converts a XmlNode into a string.
	 * @param xmlNode Is the node to convert.
	 * @param xmlOutput Will extend this StringBuilder with the XML string representing xmlNode.
	 */
	public void writeXml(XmlNode xmlNode, StringBuilder xmlOutput) {
		// The declaration only names the encoding. The returned String is not encoded, so the
		// caller must encode it with the declared charset.
		xmlOutput.append("<?xml version=");
		xmlOutput.append(stringDelimiter);
		xmlOutput.append("1.0");
		xmlOutput.append(stringDelimiter);
		xmlOutput.append(" encoding=");
		xmlOutput.append(stringDelimiter);
		xmlOutput.append(encoding);
		xmlOutput.append(stringDelimiter);
		xmlOutput.append("?>");
		writeXmlNode(xmlNode, xmlOutput);
	}
	
	private void writeXmlNode(XmlNode xmlNode, StringBuilder xmlNodeOutput) {
		xmlNodeOutput.append("<").append(xmlNode.getName());

		// Write attributes
		for(Map.Entry<String, String> attribute : xmlNode.getAttributes().entrySet()) {
			// Attribute keys are written without escaping, so they must already be valid XML
			// names. Attribute values are escaped.
			xmlNodeOutput.append(" ");
			xmlNodeOutput.append(attribute.getKey());
			xmlNodeOutput.append("=");
			xmlNodeOutput.append(stringDelimiter);
			escapeXmlString(xmlNodeOutput, attribute.getValue());
			xmlNodeOutput.append(stringDelimiter);
		}

		if (xmlNode.getChildren().isEmpty()) {
			// Text content is expected to be non-null; a node with no children and empty text is
			// written as a self-closing tag.
			if (xmlNode.getTextContent().isEmpty()) {
				// No children / empty node: <foo />
				xmlNodeOutput.append("/>");
			}
			else {
				// XML-Node with text: <foo>Node content</foo>
				xmlNodeOutput.append(">");
				escapeXmlString(xmlNodeOutput, xmlNode.getTextContent());
				xmlNodeOutput.append("</").append(xmlNode.getName()).append(">");
			}
		}
		else {
			// XML-Node with children: <foo><bar ... /></foo>
			xmlNodeOutput.append(">");
			for(XmlNode child : xmlNode.getChildren()) {
				writeXmlNode(child, xmlNodeOutput);
			}
			xmlNodeOutput.append("</").append(xmlNode.getName()).append(">");
		}
	}
	
	/**
	 * Escapes an xml string.
	 * @param xmlOutput Will receive the escaped string as it is appended.
	 * @param stringContent A string containing the content to escape
	 */
	protected void escapeXmlString(StringBuilder xmlOutput, String stringContent) {
		// escape < > and quotes inside the string, but not the outside
		final int length = stringContent.length();
		for(int i = 0; i < length; ++i) {
			final char currentChar = stringContent.charAt(i);
			switch (currentChar) {
				case '&':
					xmlOutput.append("&amp;");
					break;
					
				case '<':
					xmlOutput.append("&lt;");
					break;
					
				case '>':
					xmlOutput.append("&gt;");
					break;

				case '"':
					xmlOutput.append("&quot;");
					break;
					
				case '\'':
					xmlOutput.append("&apos;");
					break;

				default:
					// Characters above '~' (0x7E) become decimal references, such as 'é' to
					// "&#233;", so text content is ASCII whatever the declared encoding.
					if (Character.isHighSurrogate(currentChar) && i + 1 < length
							&& Character.isLowSurrogate(stringContent.charAt(i + 1))) {
						// Write a surrogate pair as one reference to its code point
						xmlOutput.append("&#").append(stringContent.codePointAt(i)).append(';');
						++i;
					}
					else if (currentChar > '~') {
						// Convert chars outside ascii range to xml-specific number
						xmlOutput.append("&#").append((int) currentChar).append(';');
					}
					else {
						xmlOutput.append(currentChar);
					}
					break;
			}
		}
	}

    private final String encoding;
	private final char stringDelimiter;
}
