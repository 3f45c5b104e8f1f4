/*
 * Builds an XML file from a purchase order, with the root element ImportExportG1 holding one
 * CLIENTI block for the purchaser, one ARTICOL block per order line, and an ORDCL01 header that
 * holds one ORDCL02 block per order line. export creates an empty DOM document and calls the three
 * builders in a fixed order, which sets the order of the blocks in the output. It then writes the
 * tree to the file with an indenting Transformer. Each field goes through addTextElement, which
 * creates the element even when the value is null. Most values are fixed literals. Only the
 * purchaser's identity, name, address and VAT number, the order's creation date and year, and each
 * line's product code, name and quantity come from the order.
 */
package si.quasara.blagajna.order;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.common.util.DateUtils;

public class ItalyOrderExport {

    /**
     * Shared by every instance and every builder; it renders the order's creation timestamp as
     * two-digit day, two-digit month and four-digit year separated by slashes, and it is the only
     * date source used in the output.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * The whole tree is built in memory before the transformer writes anything to file. Missing
     * data, such as a null purchaser, an order line without a product type or a null quantity
     * amount, ends the call with a NullPointerException from one of the builders.
     */
    public void export(PurchaseOrder order, File file) {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            // The three builders append to this root in call order, so CLIENTI comes first, then
            // every ARTICOL, then ORDCL01.
            Element elem = doc.createElement("ImportExportG1");
            doc.appendChild(elem);

            createClientiTag(order, elem, doc);
            createArticolTags(order, elem, doc);
            createOrdclTags(order, elem, doc);

            // A no-argument newTransformer is an identity copy, so the DOM is written out
            // unchanged apart from the indentation asked for here; text is escaped as the XML
            // output method requires.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(file);
            transformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            // Both checked exceptions are wrapped unchecked, so callers need not declare them;
            // runtime exceptions from the builders pass through unwrapped.
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one ARTICOL per order line in the iteration order of getOrderLines, and none for an
     * empty list. Only CODART, DESART and the two date fields come from data. Both dates are the
     * order's creation date, not a per-product date.
     */
    private void createArticolTags(PurchaseOrder order, Element elem, Document doc) {
        for (OrderLine orderLine : order.getOrderLines()) {
            Element articolElem = doc.createElement("ARTICOL");
            elem.appendChild(articolElem);

            // getProductType() must be non-null here, because its code is read with no null check.
            addTextElement(articolElem, doc, "CODART", orderLine.getProductType().getCode());
            addTextElement(articolElem, doc, "DESART", orderLine.getProductName());
            addTextElement(articolElem, doc, "PREZZO1", "0");
            addTextElement(articolElem, doc, "PREZZO2", "0");
            addTextElement(articolElem, doc, "COSTOST", "0");
            addTextElement(articolElem, doc, "PROVV", "0");
            addTextElement(articolElem, doc, "SCONTO", "0");
            addTextElement(articolElem, doc, "SCONTO2", "0");
            addTextElement(articolElem, doc, "SCONTO3", "0");
            addTextElement(articolElem, doc, "ULDTVAR", DATE_FORMAT.format(order.getCreatedTimestamp()));
            addTextElement(articolElem, doc, "DATINS", DATE_FORMAT.format(order.getCreatedTimestamp()));
            addTextElement(articolElem, doc, "TIPBAR", "0");
            addTextElement(articolElem, doc, "PESVAR", "N");
            addTextElement(articolElem, doc, "DIBA", "N");
            addTextElement(articolElem, doc, "SCORPIVA", "N");
            addTextElement(articolElem, doc, "TIPOSTA", "S");
            addTextElement(articolElem, doc, "PESUNI", "0");
            addTextElement(articolElem, doc, "PEZCON", "0");
            addTextElement(articolElem, doc, "PESCON", "0");
            addTextElement(articolElem, doc, "PEZIMB", "0");
            addTextElement(articolElem, doc, "VOLUME", "0");
            addTextElement(articolElem, doc, "TEMAPP", "0");
            addTextElement(articolElem, doc, "CHECKWE", "N");
            // The same literal is written on every article, whatever the order's own timestamps
            // are.
            addTextElement(articolElem, doc, "ULTMOD", "20090424102951777");
        }
    }

    /**
     * Appends the ORDCL01 header to the root and nests the line blocks inside it, not at the root.
     * The header's purchaser fields repeat the name and address logic of createClientiTag.
     */
    private void createOrdclTags(PurchaseOrder order, Element elem, Document doc) {
        Element ordcl1Elem = doc.createElement("ORDCL01");
        elem.appendChild(ordcl1Elem);
        addTextElement(ordcl1Elem, doc, "TIPORD", "C1");
        addTextElement(ordcl1Elem, doc, "STAORD", "1");
        // DateUtils.getYear takes the year of the creation timestamp, and String.valueOf turns it
        // into text; the same expression is repeated in each line block so header and lines agree.
        addTextElement(ordcl1Elem, doc, "ANNORD", String.valueOf(DateUtils.getYear(order.getCreatedTimestamp())));
        addTextElement(ordcl1Elem, doc, "NUMORD", "2");
        addTextElement(ordcl1Elem, doc, "DATORD", DATE_FORMAT.format(order.getCreatedTimestamp()));
        addTextElement(ordcl1Elem, doc, "PRECON", "C");
        addTextElement(ordcl1Elem, doc, "RAGBOL", "A");
        addTextElement(ordcl1Elem, doc, "CONFORD", "1");
        addTextElement(ordcl1Elem, doc, "PRIORIT", "5");
        addTextElement(ordcl1Elem, doc, "CODCF", "18000");
        addTextElement(ordcl1Elem, doc, "CAMBIO", "0");
        addTextElement(ordcl1Elem, doc, "RIFCAMBIO", "E");
        addTextElement(ordcl1Elem, doc, "SCOFIN1", "0");
        addTextElement(ordcl1Elem, doc, "SCOFIN2", "0");
        addTextElement(ordcl1Elem, doc, "SCONTO", "0");
        addTextElement(ordcl1Elem, doc, "PDCSCO", "H357039");
        addTextElement(ordcl1Elem, doc, "CODMAG", "01");
        addTextElement(ordcl1Elem, doc, "CAUMAG", "420");
        addTextElement(ordcl1Elem, doc, "PESO", "0");
        addTextElement(ordcl1Elem, doc, "COLLI", "0");
        addTextElement(ordcl1Elem, doc, "CODCF1", "18000");
        addTextElement(ordcl1Elem, doc, "RAGSOC", order.getPurchaser().getName());
        // When the purchaser has no geographic address, each of the four address fields below
        // becomes an empty element. When an address exists, getPost() must be non-null.
        GeographicAddressFields geographicAddress = order.getPurchaser().getGeographicAddress();
        addTextElement(ordcl1Elem, doc, "INDIR", geographicAddress==null ? null : geographicAddress.getAddressLine());
        addTextElement(ordcl1Elem, doc, "CAP", geographicAddress==null ? null : geographicAddress.getPost().getZipCode());
        addTextElement(ordcl1Elem, doc, "LOCAL", geographicAddress==null ? null : geographicAddress.getPost().getCity());
        addTextElement(ordcl1Elem, doc, "PROV", geographicAddress==null ? null : geographicAddress.getPost().getCity());
        addTextElement(ordcl1Elem, doc, "LISART", "0");
        addTextElement(ordcl1Elem, doc, "TOTIMP", "0");
        addTextElement(ordcl1Elem, doc, "TOTIVA", "0");
        addTextElement(ordcl1Elem, doc, "TOT001", "0");
        addTextElement(ordcl1Elem, doc, "TOT002", "0");
        addTextElement(ordcl1Elem, doc, "TOT003", "0");
        addTextElement(ordcl1Elem, doc, "TOT004", "0");
        addTextElement(ordcl1Elem, doc, "PERC01", "0");

        // Every line element carries the header's year and the same literal order type, order
        // number and row number. Only the product code, name and quantity vary per line.
        for (OrderLine orderLine : order.getOrderLines()) {
            Element ordcl2Elem = doc.createElement("ORDCL02");
            // Nested under ordcl1Elem, so every line block sits inside the single header in the
            // output.
            ordcl1Elem.appendChild(ordcl2Elem);
            addTextElement(ordcl2Elem, doc, "TIPORD", "C1");
            addTextElement(ordcl2Elem, doc, "ANNORD", String.valueOf(DateUtils.getYear(order.getCreatedTimestamp())));
            addTextElement(ordcl2Elem, doc, "NUMORD", "2");
            addTextElement(ordcl2Elem, doc, "NUMRIG", "10");
            addTextElement(ordcl2Elem, doc, "LISART", "0");
            addTextElement(ordcl2Elem, doc, "CODMAG", "01");
            addTextElement(ordcl2Elem, doc, "CODART", orderLine.getProductType().getCode());
            addTextElement(ordcl2Elem, doc, "DESART", orderLine.getProductName());
            // The quantity's amount is written with its own toString, so the text format depends
            // on that amount type; a null amount throws here.
            addTextElement(ordcl2Elem, doc, "QTAORD", orderLine.getQuantity().getAmount().toString());
            addTextElement(ordcl2Elem, doc, "QTACON", "0");
            addTextElement(ordcl2Elem, doc, "QTAEVA", "0");
            addTextElement(ordcl2Elem, doc, "QTA1", "0");
            addTextElement(ordcl2Elem, doc, "QTA2", "0");
            addTextElement(ordcl2Elem, doc, "QTA3", "0");
            addTextElement(ordcl2Elem, doc, "NUMPEZ", "0");
            addTextElement(ordcl2Elem, doc, "CAMBIO", "0");
            addTextElement(ordcl2Elem, doc, "PREZZO", "250");
            addTextElement(ordcl2Elem, doc, "NUM001", "0");
            addTextElement(ordcl2Elem, doc, "SCONTO", "0");
            addTextElement(ordcl2Elem, doc, "SCONTO2", "0");
            addTextElement(ordcl2Elem, doc, "SCONTO3", "0");
            addTextElement(ordcl2Elem, doc, "PROVV", "0");
            addTextElement(ordcl2Elem, doc, "ALIVA", "1017");
            addTextElement(ordcl2Elem, doc, "CONTROP", "DR51501");
            addTextElement(ordcl2Elem, doc, "ALIESE", "1");
            addTextElement(ordcl2Elem, doc, "COLLI", "0");
            addTextElement(ordcl2Elem, doc, "LIBER01", "0");
            addTextElement(ordcl2Elem, doc, "LIBER02", "0");
            addTextElement(ordcl2Elem, doc, "TIPRIG", "0");
            addTextElement(ordcl2Elem, doc, "POSRIG", "10");
            addTextElement(ordcl2Elem, doc, "ESPLDIBA", "P");
            addTextElement(ordcl2Elem, doc, "NUMODP", "0");
            addTextElement(ordcl2Elem, doc, "QTACAN", "0");
        }
    }

    /**
     * Describes the purchaser. CODCLI is the party id passed through String.valueOf, and RAGSOC,
     * INDIR and CAP follow the same null-address rule as the order header.
     */
    private void createClientiTag(PurchaseOrder order, Element elem, Document doc) {
        Element clientiElem = doc.createElement("CLIENTI");
        elem.appendChild(clientiElem);

        addTextElement(clientiElem, doc, "CODCLI", String.valueOf(order.getPurchaser().getParty().getId()));
        addTextElement(clientiElem, doc, "RAGSOC", order.getPurchaser().getName());
        GeographicAddressFields geographicAddress = order.getPurchaser().getGeographicAddress();
        addTextElement(clientiElem, doc, "INDIR", geographicAddress==null ? null : geographicAddress.getAddressLine());
        addTextElement(clientiElem, doc, "CAP", geographicAddress==null ? null : geographicAddress.getPost().getZipCode());
        // An empty string adds an empty text node, while null in addTextElement adds none. Both
        // serialize as an empty element, so LOCAL and PROV are always empty here.
        addTextElement(clientiElem, doc, "LOCAL", "");
        addTextElement(clientiElem, doc, "PROV", "");
        String vatPayerNumber = order.getPurchaser().getParty().getVatNumber();
        // A purchaser party without a VAT number gives an empty PARTIVA element, not a missing
        // one.
        addTextElement(clientiElem, doc, "PARTIVA", vatPayerNumber);
        addTextElement(clientiElem, doc, "IVA", "1017");
        addTextElement(clientiElem, doc, "SCONTO1", "0");
        addTextElement(clientiElem, doc, "SCONTO2", "0");
        addTextElement(clientiElem, doc, "RAGGRDOC", "S");
        addTextElement(clientiElem, doc, "PERSOC", "C");
        addTextElement(clientiElem, doc, "PREZZO", "1");
        addTextElement(clientiElem, doc, "ADDSPESE", "N");
        addTextElement(clientiElem, doc, "MASTRO", "P1");
        addTextElement(clientiElem, doc, "OBIEFAT", "0");
        addTextElement(clientiElem, doc, "PROVAGE", "0");
        addTextElement(clientiElem, doc, "AGGLIST", "N");
        addTextElement(clientiElem, doc, "CODNAZ", "DE");
        addTextElement(clientiElem, doc, "LISART", "0");
        addTextElement(clientiElem, doc, "TIPSCO", "N");
        addTextElement(clientiElem, doc, "FIDCLI", "0");
        addTextElement(clientiElem, doc, "CLIBLOC", "N");
        addTextElement(clientiElem, doc, "FREVIS", "0");
        addTextElement(clientiElem, doc, "FATCLI", "0");
        addTextElement(clientiElem, doc, "STAEC", "N");
        addTextElement(clientiElem, doc, "STASOL", "N");
        addTextElement(clientiElem, doc, "IVASOS", "N");
        addTextElement(clientiElem, doc, "CONCSPE", "0");
        addTextElement(clientiElem, doc, "CONCSPESE", "0");
        addTextElement(clientiElem, doc, "MAXORD", "0");
        addTextElement(clientiElem, doc, "MAXFAT", "0");
        addTextElement(clientiElem, doc, "CLASSE", "C");
        // Both the insertion and modification dates are the order's creation date.
        addTextElement(clientiElem, doc, "DATINS", DATE_FORMAT.format(order.getCreatedTimestamp()));
        addTextElement(clientiElem, doc, "DATUMOD", DATE_FORMAT.format(order.getCreatedTimestamp()));
        addTextElement(clientiElem, doc, "SOGRIT", "N");
        addTextElement(clientiElem, doc, "ESCLALLEG", "S");
    }

    /**
     * Always appends the child, so each call keeps its element in the output in call order. A null
     * body leaves the element empty, and any other body, including an empty string, becomes a text
     * node that the transformer escapes on output.
     */
    private void addTextElement(Element elem, Document doc, String elementName, String body) {
        Element childElem = doc.createElement(elementName);
        elem.appendChild(childElem);
        if (body != null) {
            childElem.appendChild(doc.createTextNode(body));
        }
    }
}
