/*
 * Runs a local HTTP server that imitates the cloud service by the request's Action code: "10"
 * keeps the sent DocumentData and answers with id 5, "3" returns that data as document 5, and any
 * other action gets status "101:Unknown client". The client under test finds the server through
 * the system property that startServer sets and stopServer clears. The first test sends a document
 * and reads it back through CSV, checking the number scales it comes back with. The second test
 * relies on the error answer to make the list call throw.
 */
package si.quasara.talvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentLine;

public class TalvaVioCloudServiceApiClientImplTest {

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;
    private String storedData;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Parsed into a plain map, so Action is matched as a string; a numeric Action would
            // fall through to the error answer.
            Map<?, ?> request = mapper.readValue(exchange.getRequestBody(), Map.class);
            String response;
            if ("10".equals(request.get("Action"))) {
                // Kept on the test instance; JUnit makes a new instance for each test method, so
                // no data carries over between tests.
                storedData = (String) request.get("DocumentData");
                response = "{\"Status\":\"100:OK\",\"DocumentId\":5}";
            } else if ("3".equals(request.get("Action"))) {
                response = mapper.writeValueAsString(Map.of("Status", "100:OK", "DocumentId", 5, "DocumentAttributes", 1, "DocumentData", storedData));
            } else {
                response = "{\"Status\":\"101:Unknown client\"}";
            }
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length has to be the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(TalvaVioCloudServiceApiClientImpl.HOST_NAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that the address of a stopped server does not reach other tests.
        System.clearProperty(TalvaVioCloudServiceApiClientImpl.HOST_NAME_PROPERTY);
    }

    @Test
    public void sentDocumentComesBackWithItsLines() throws Exception {
        TalvaVioCloudServiceApiClient client = new TalvaVioCloudServiceApiClientImpl("SI123", "user", "pass");
        Document document = new Document("2024-1-7", 2, new Date(), new Date(), "Shop, Ltd.", "SI123");
        document.setAmount(new BigDecimal("12.20"));
        DocumentLine line = new DocumentLine();
        line.setEAN("383");
        line.setName("Coffee, big");
        line.setPrice(new BigDecimal("1.23456"));
        line.setAmount(new BigDecimal("2"));
        line.setVAT(new BigDecimal("22"));
        line.setDiscount(BigDecimal.ZERO);
        document.addDocumentLine(line);
        assertEquals("100:OK", client.sendDocument(document).getStatus());

        Document received = client.getDocument(5L);
        // The fake server sends DocumentId as the number 5, while the client is expected to give
        // it back as the string "5".
        assertEquals("5", received.getId());
        assertEquals("2024-1-7", received.getNumber());
        assertEquals("Shop, Ltd.", received.getSupplierName());
        assertEquals("Coffee, big", received.getLines().get(0).getName());
        // The expected value is 1.23456 cut to four decimals: the fifth decimal, 6, rounds the
        // fourth from 5 up to 6.
        assertEquals(new BigDecimal("1.2346"), received.getLines().get(0).getPrice());
        // BigDecimal.equals compares scale too, so the VAT sent as 22 has to come back with
        // exactly two decimals, 22.00.
        assertEquals(new BigDecimal("22.00"), received.getLines().get(0).getVAT());
    }

    @Test
    public void documentListFailsOnErrorStatus() {
        try {
            // Whatever action this call sends is neither "10" nor "3", so the server answers
            // "101:Unknown client", and the client is expected to throw.
            new TalvaVioCloudServiceApiClientImpl("SI123", "user", "pass").getDocumentList(new Date(), new Date(), "SI1", true);
            fail();
        } catch (TalvaVioCloudApiException e) {
            // any status other than 100 is an error
        }
    }
}
