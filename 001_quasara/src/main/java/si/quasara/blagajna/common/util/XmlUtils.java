/*
 * Provides static XML helpers. dom4j documents go through asXML, either to a file or to bytes. W3C
 * documents are written with a Transformer that has no stylesheet and are read by a
 * namespace-aware parser. The lookup helpers visit direct children only and compare names without
 * prefix. They take a null parent or element and give an empty list or null, so a chain such as
 * getText(getChild(getChild(root, "A"), "B")) yields null when a level is missing instead of
 * throwing.
 */
package si.quasara.blagajna.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes dom4j and W3C documents to files, and reads W3C documents by element name, ignoring
 * namespace prefixes.
 */
public class XmlUtils {

    private static final String DEFAULT_ENCODING = "UTF-8";

    public static void writeXml(org.dom4j.Document document, File file) throws FileNotFoundException, UnsupportedEncodingException {
        // This keeps the file's bytes in the encoding the document itself names, falling back to
        // UTF-8 when it names none.
        String encoding = document.getXMLEncoding() == null ? DEFAULT_ENCODING : document.getXMLEncoding();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
        try {
            writer.write(document.asXML());
        } finally {
            // Closing the PrintWriter flushes it and also closes the underlying file stream.
            writer.close();
        }
    }

    public static byte[] getXmlToBytes(org.dom4j.Document document, Charset charset) {
        // The bytes use the given charset, whatever encoding the XML text declares.
        return document.asXML().getBytes(charset);
    }

    public static void writeW3cDocument(org.w3c.dom.Document document, File file) throws TransformerException {
        // With no stylesheet, the Transformer copies the DOM unchanged. Output is always UTF-8 and
        // indented, whatever encoding the document declares.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_ENCODING);
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    public static org.w3c.dom.Document parseFile(File file) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements a local name without prefix, and getName relies on
        // that.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(file);
    }

    /**
     * The first child element with the given name, or null when there is none or the parent is
     * null.
     */
    public static Element getChild(Element parent, String name) {
        List<Element> children = getChildren(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static List<Element> getChildren(Element parent, String name) {
        List<Element> children = new ArrayList<Element>();
        if (parent != null) {
            // Only direct children are visited, and text, comment and other non-element nodes are
            // passed over.
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && name.equals(getName(node))) {
                    children.add((Element) node);
                }
            }
        }
        return children;
    }

    /**
     * The trimmed text of the element, or null for a null element.
     */
    public static String getText(Element element) {
        // The text includes every descendant's text. For example, <a> x<b>y</b> </a> gives "xy".
        return element == null ? null : element.getTextContent().trim();
    }

    private static String getName(Node node) {
        // Nodes built without namespace awareness have no local name, so the full name, prefix
        // included, is used instead. With parseFile, ns:Item gives "Item"; without namespace
        // awareness it stays "ns:Item".
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
