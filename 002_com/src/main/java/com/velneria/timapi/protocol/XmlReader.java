/*
 * Parses XML text or a byte stream into an XmlNode tree, acting as its own SAX content handler.
 * readXml sets up a namespace-aware parser with external entities and external DTD loading turned
 * off where the parser supports that, and then the callbacks build the tree. startElement creates
 * a node, attaches it to the node on top of a stack and pushes it. endElement pops the node, and
 * characters appends text to the top node. The locator, stack and root are instance fields shared
 * by the callbacks, so one instance parses one document at a time.
 */
package com.velneria.timapi.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.DataFormatException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlReader implements ContentHandler {
	
	/**
	 * Reads a XML string
	 * @param xmlInput A XML string
	 * @return Created XmlNode
	 */
	public XmlNode readXml(String xmlInput) throws DataFormatException {
		// The string is handed to the parser as characters, so the document's own encoding
		// declaration does not affect decoding.
		return readXml(new InputSource(new StringReader(xmlInput)));
	}
	
	/**
	 * Reads a XML from an InputStream.
	 * @param xmlInput some XML encoded as UTF-8
	 * @return created XmlNode
	 */
	public XmlNode readXml(InputStream xmlInput) throws DataFormatException {
		// The parser decodes the bytes itself, following the stream's XML encoding declaration, or
		// UTF-8 if there is none.
		return readXml(new InputSource(xmlInput));
	}

	private XmlNode readXml(InputSource xmlInput) throws DataFormatException {
		// The stack is non-null only from startDocument until endDocument or a failure, so a
		// non-null stack means this instance is already parsing.
		if (m_nodeStack != null) {
			throw new IllegalStateException("Reading is in progress");
		}

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true); 
			// Do not resolve external entities or DTDs
			setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        SAXParser saxParser = factory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(this);
            xmlReader.parse(xmlInput);
		}
		catch(SAXException | ParserConfigurationException | IOException ex) {
			// The locator is captured before the state is cleared so the message can give the
			// position where parsing stopped. It is null if the failure came before the parser set
			// one.
			final Locator errorLocator = m_locator;
			ex.printStackTrace();
			// Return line and column of error.
			m_nodeStack = null;
			m_locator = null;
			if (errorLocator == null) {
				throw new DataFormatException("Failed parsing XML");
			}
			else {
				throw new DataFormatException("Failed parsing XML at " + errorLocator.getLineNumber() + ":" + errorLocator.getColumnNumber());
			}
		}
		
		// The root is handed over and the field cleared so the instance keeps no reference to the
		// returned tree.
		XmlNode result = m_rootNode;
		m_rootNode = null;
		return result;
	}

	private static void setFeatureIfSupported(SAXParserFactory factory, String feature, boolean value) {
		try {
			// A feature the parser does not know is skipped, so parsing still runs on parsers that
			// lack it.
			factory.setFeature(feature, value);
		}
		catch(ParserConfigurationException | SAXException ex) {
			// Feature not supported by this parser
		}
	}

	// Implementation of org.xml.sax.ContentHandler
	
	@Override
	public void setDocumentLocator(Locator locator) {
		m_locator = locator;
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh stack for each document; its presence tells readXml a parse is in progress.
		m_nodeStack = new ArrayDeque<>();
		m_rootNode = null;
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Clearing the stack and locator here lets the same reader parse another document.
		m_nodeStack = null;
		m_locator = null;
	}
	
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Element names keep their prefix (qName), while attributes are stored under their local
		// name. A prefixed attribute such as xsi:type is stored as type, and local names that
		// clash overwrite each other.
		XmlNode node = new XmlNode(qName);
		for(int i=0, count = atts.getLength(); i < count; ++i) {
			node.getAttributes().put(atts.getLocalName(i), atts.getValue(i));
		}

		// The first element started is the root; every later one is attached under the top of the
		// stack.
		if (m_rootNode == null) {
			m_rootNode = node;
		}
		if (!m_nodeStack.isEmpty()) {
			// Text gathered before the parent's first child is dropped, and characters ignores
			// text after it, so mixed content keeps only the child elements.
			XmlNode parentNode = m_nodeStack.peek();
			parentNode.getChildren().add(node);
			// Reset the text in parent
			parentNode.setTextContent("");
		}
		m_nodeStack.push(node);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
        // The popped node is not lost, because it is already linked into its parent or held as the
        // root.
        m_nodeStack.pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
        XmlNode node = m_nodeStack.peek();
        // Ignore characters if there are sub-nodes. Looks like junk whitespace.
        if (!node.getChildren().isEmpty()) {
        	return;
        }
        
        // SAX may deliver one text run in several calls, so each piece is appended rather than
        // assigned.
        node.setTextContent(node.getTextContent() + new String(ch, start, length));
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}
	
	private Locator m_locator = null;
	private XmlNode m_rootNode = null;
	private Deque<XmlNode> m_nodeStack = null;
    final Charset m_charset = Charset.forName("UTF-8");
}
