/*
 * Base for building an XML document. The constructor creates an empty DOM Document, subclasses
 * append elements to it through the protected helpers, and callers then fetch the result with
 * getDocument. The helpers add text-only child elements, spread long text over several named
 * elements, format decimal amounts with a dot separator, and normalise account numbers. The two
 * shared formats give subclasses date-time and date text.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import si.quasara.common.util.StringUtils;

public abstract class MgXmlDocument {

    protected static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'" + "HH:mm:ss");
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Created once per instance in the constructor; every helper appends nodes it creates here, so
     * all output ends up in this one DOM tree.
     */
    protected final Document document;

    public MgXmlDocument() {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = getDocumentBuilder(documentBuilderFactory);
        document = documentBuilder.newDocument();
    }

    private DocumentBuilder getDocumentBuilder(DocumentBuilderFactory documentBuilderFactory) {
        try {
            return documentBuilderFactory.newDocumentBuilder();
        } catch(ParserConfigurationException e) {
            // A parser configuration failure is wrapped unchecked, so constructors of subclasses
            // need not declare it.
            throw new RuntimeException(e);
        }
    }

    protected void addTextNode(Node parentNode, String name, String value) {
        parentNode.appendChild(document.createElement(name)).setTextContent(value);
    }

    /**
     * Null or empty text adds nothing. Text with newlines puts one line per node: missing lines
     * give empty elements and extra lines are dropped. Otherwise the text is cut at steps of
     * maxLength, so 25 characters with maxLength 10 and four nodes start pieces at offsets 0, 10
     * and 20, and the fourth node gets no element.
     */
    protected void addSplitNodes(Node parent, String text, int maxLength, String... nodes) {
        if(text == null || text.isEmpty()) return;
        if(text.contains("\n")) {
            String[] lines = text.split("\n");
            for(int i = 0; i < nodes.length; i++) {
                String line = (i < lines.length) ? lines[i] : "";
                addTextNode(parent, nodes[i], StringUtils.trunc(line, maxLength));
            }
        } else {
            int currentLength = 0;
            for(int i = 0; i < nodes.length; i++) {
                if(text.length() > currentLength) {
                    addTextNode(parent, nodes[i], StringUtils.trunc(text.substring(currentLength), maxLength));
                    currentLength += maxLength;
                }
            }
        }
    }

    /**
     * The pattern "0.######" with US symbols gives 12.50 as "12.5" and 3 as "3". It rounds beyond
     * six decimals and never uses a grouping separator.
     */
    protected String toXmlValue(BigDecimal amount) {
        DecimalFormat format = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));
        return format.format(amount);
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Drops spaces and hyphens and upper-cases the rest, so "si56 0110-0000" becomes
     * "SI5601100000".
     */
    protected String formatIban(String identifier) {
        return StringUtils.removeSpaces(identifier).replace("-", "").toUpperCase();
    }

}
