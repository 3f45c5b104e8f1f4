/*
 * Reads one Protel reply from a character stream: header lines up to the first empty line, then a
 * body of exactly the length the header announces. The constructor runs the steps in a fixed
 * order. It parses the header, checks the transaction number, reads the body only when the header
 * expects one, and last turns an error header into a UserException. That error step comes after
 * the body read because its message is taken from the body's XML. Bare ampersands in the body are
 * escaped before it is stored, so DOM parsers here and in request classes can read it.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.protocol.ResponseHeader;
import si.quasara.common.UserException;

public class ProtelResponse {

    public static final Logger LOG = Logger.getLogger(ProtelResponse.class);

    private ResponseHeader header;
    private String body;

    /**
     * The transaction check runs before the body is read, so a mismatched reply leaves its body
     * unread in the stream. expectedTransactionNumber must not be null, because equals is called
     * on it.
     */
    public ProtelResponse(BufferedReader reader, Integer expectedTransactionNumber) throws IOException {
        header = parseHeader(reader);
        checkTransactionNumber(expectedTransactionNumber);
        if (header.idBodyExpected()) {
            body = fixProtelXmlAnomalies(readBody(reader, header.getContentLength()));
        }
        if (header.isError()) {
            throw new UserException(header.getErrorMessage(getServerErrorMessage()));
        }
    }

    /**
     * Escapes ampersands that are not already part of an entity or character reference.
     */
    public static String fixProtelXmlAnomalies(String body) {
        // For example, "A & B" becomes "A &amp; B", while "&amp;" and "&#38;" are left as they
        // are.
        Matcher matcher =
                        Pattern.compile("&(?![A-Za-z]+;|#[0-9]+;)").matcher(body);
        return matcher.replaceAll("&amp;");
    }

    /**
     * A mismatch throws a plain RuntimeException rather than a UserException, so it is not
     * reported like a server error.
     */
    private void checkTransactionNumber(Integer transactionNumber) {
        if (!transactionNumber.equals(header.getTransactionNumber())) {
            throw new RuntimeException("Transaction numbers don't match. Can not proceed.");
        }
    }

    /**
     * Parses the stored body as XML, with external entities and external DTD loading switched off.
     * It takes the first Body element and returns the text of the first direct child named
     * Errortext, compared without case. With no body, or no such child, it returns the fixed
     * placeholder text. Checked parser and IO exceptions are rethrown unchecked.
     */
    private String getServerErrorMessage() {
        if (body != null) {
            LOG.error("Protel server error message received. (" + body + ")");
            try {
                DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
                parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = parser.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
                document.normalize();

                NodeList body = document.getElementsByTagName("Body");

                NodeList bodyNodes = body.item(0).getChildNodes();
                for (int i = 0; i < bodyNodes.getLength(); i++) {
                    Node node = bodyNodes.item(i);
                    if ("Errortext".equalsIgnoreCase(node.getNodeName())) {
                        return node.getFirstChild().getNodeValue();
                    }

                }
            } catch(ParserConfigurationException e) {
                throw new RuntimeException(e);
            } catch(SAXException e) {
                throw new RuntimeException(e);
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        }
        return "* error occurred but no error message from server *";
    }

    /**
     * Reads one char at a time and returns as soon as the buffer holds contentLength chars, so the
     * length is counted in characters, not bytes. For example, with a length of 5 and "HELLOxyz"
     * waiting, it returns "HELLO" and leaves "xyz" in the reader. If the stream ends first, it
     * throws.
     */
    private String readBody(BufferedReader reader, int contentLength) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char)c);
            if (sb.length() == contentLength) {
                String body = sb.toString();
                LOG.info("Body received from Protel: " + body);
                return body;
            }
        }
        throw new RuntimeException("Can not read content od length " + contentLength + " from stream.");
    }

    /**
     * The first line read builds the ResponseHeader, and every later line up to an empty line or
     * end of stream is added to it as a field. For example, the lines "L1", "K: v", "" give a
     * header built from "L1" with one field "K: v". If the very first line is empty or absent, the
     * header is rejected.
     */
    private ResponseHeader parseHeader(BufferedReader reader) throws IOException {
        ResponseHeader header = null;

        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            if (header == null) {
                LOG.info("Got protel header with first line: " + line);
                header = new ResponseHeader(line);
            } else {
                header.addFieldProperty(line);
            }
        }
        if (header == null) {
            throw new UserException("No header in protel's response.");
        }
        LOG.info("Header received from Protel: " + header);
        return header;
    }

    public ResponseHeader getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

}
