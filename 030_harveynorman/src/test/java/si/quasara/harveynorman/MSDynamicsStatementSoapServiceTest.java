/*
 * Runs MSDynamicsStatementSoapService against a local HTTP server that picks its answer from the
 * SOAPAction header. Create records the request and returns key K-1, and ReadMultiple returns one
 * statement with one line and one payment. Any other action gets a SOAP fault with status 500. One
 * test creates a document, checks what was sent and reads the document back by number; the other
 * posts a statement and expects the fault text as the exception message.
 */
package si.quasara.harveynorman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import si.quasara.harveynorman.dto.Document;
import si.quasara.harveynorman.dto.DocumentLine;
import si.quasara.harveynorman.dto.DocumentPayment;

public class MSDynamicsStatementSoapServiceTest {

    /**
     * Namespace that the Create and ReadMultiple results are declared in.
     */
    private static final String NS = "urn:microsoft-dynamics-schemas/page/statementheaderext";

    private HttpServer server;
    private String receivedCreate;
    private MSDynamicsStatementServiceApi api;

    /**
     * Wraps a body fragment in a SOAP envelope, the form every answer of the handler takes.
     */
    private static String envelope(String body) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/statement", exchange -> {
            // The matches below test the header suffix including its closing quote, so the client
            // has to send a quoted action such as one ending in :Create".
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            if (action.endsWith(":Create\"")) {
                receivedCreate = request;
                answer = envelope("<Create_Result xmlns=\"" + NS + "\"><StatementHeaderExt><Key>K-1</Key></StatementHeaderExt></Create_Result>");
            } else if (action.endsWith(":ReadMultiple\"")) {
                // The read result nests ReadMultiple_Result twice. The customer appears only as
                // the line's Customer_No, yet the test expects C-9 as the document's customer id.
                answer = envelope("<ReadMultiple_Result xmlns=\"" + NS + "\"><ReadMultiple_Result><StatementHeaderExt>"
                        + "<Key>K-1</Key><Location_Code>LJ</Location_Code><Document_No>INV-1</Document_No><Posting_Date>2024-03-05</Posting_Date>"
                        + "<StatementLinesExternal><Statement_Lines_External><Customer_No>C-9</Customer_No><Gen_Prod_Posting_Group>B-22</Gen_Prod_Posting_Group>"
                        + "<Sales_Amount_Including_VAT>12.20</Sales_Amount_Including_VAT><VAT_Amount>2.20</VAT_Amount></Statement_Lines_External></StatementLinesExternal>"
                        + "<SafeStatementLineForm><Statement_Payment_External><Bank_Account_No>GOT</Bank_Account_No></Statement_Payment_External></SafeStatementLineForm>"
                        + "</StatementHeaderExt></ReadMultiple_Result></ReadMultiple_Result>");
            } else {
                // Any other action, such as posting, gets HTTP 500 with a fault; the second test
                // expects the faultstring as the exception message.
                status = 500;
                answer = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>Statement K-1 is not balanced</faultstring></s:Fault>");
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Built after start so the port the system picked is known. BUS, the last argument, must
        // show up in the Create request.
        api = new MSDynamicsStatementSoapService("http://127.0.0.1:" + server.getAddress().getPort() + "/statement", "user", "pass", "BUS");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void documentIsCreatedAndReadBack() throws Exception {
        Document document = new Document();
        document.setLocation("LJ");
        document.setNumber("INV-1");
        document.setDate(new Date());
        document.setCustomerId("C-9");
        // The line carries 12.20 and 2.20, the same values the ReadMultiple reply returns as
        // amount including VAT and VAT amount. The payment method is GOT.
        document.addDocumentLine(new DocumentLine("B-22", "S", new BigDecimal("12.20"), new BigDecimal("2.20")));
        document.addDocumentPayment(new DocumentPayment("GOT", new BigDecimal("12.20")));

        assertEquals("K-1", api.createDocument(document));
        // BUS and GOT must each appear as element text, which is why the check looks for them
        // followed by a closing tag.
        assertTrue(receivedCreate, receivedCreate.contains("BUS</") && receivedCreate.contains("GOT</"));

        // The server answers ReadMultiple the same way whatever filter is sent, so this checks the
        // mapping of the reply rather than the lookup.
        Document read = api.getDocument("INV-1");
        assertEquals("INV-1", read.getNumber());
        assertEquals("C-9", read.getCustomerId());
        // BigDecimal equals compares scale, so this passes only if the VAT text 2.20 is read with
        // two decimals and not as 2.2.
        assertEquals(new BigDecimal("2.20"), read.getDocumentLines().get(0).getVatAmount());
        assertEquals("GOT", read.getDocumentPayments().get(0).getPaymentMethodId());
    }

    @Test
    public void faultOfThePostingIsReported() {
        try {
            // K-1 is the key Create returned. Posting falls into the fault branch because its
            // action is neither Create nor ReadMultiple.
            api.postDocument("K-1");
            fail();
        } catch (MSDynamicsStatementServiceApiException e) {
            // The message is the faultstring alone, without the faultcode.
            assertEquals("Statement K-1 is not balanced", e.getMessage());
        }
    }
}
