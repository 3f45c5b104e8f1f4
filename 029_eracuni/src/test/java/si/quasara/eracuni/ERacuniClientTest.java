/*
 * Runs ERacuniClient against a local HTTP server on a free port. The server records the request
 * body and answers every call on the API path with one fixed partner reply. The test then checks
 * both directions: the partner fields parsed from the reply, and the login hash and method name in
 * what the client sent.
 */
package si.quasara.eracuni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import si.quasara.eracuni.dto.Partner;

public class ERacuniClientTest {

    private HttpServer server;
    /**
     * Written by the server thread and read by the test after getPartners returns, once the reply
     * has come back.
     */
    private String receivedBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/WebServicesSI/API", exchange -> {
            receivedBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Besides the code and name, the reply carries a timestamp and an extra element, which
            // parsing has to get past without failing.
            byte[] answer = ("<response status=\"ok\"><Partner><partnerCode>P1</partnerCode><companyName>Shop</companyName>"
                    + "<lastUpdateTimestamp>12.31.2020 10:00:00</lastUpdateTimestamp><extra>x</extra></Partner></response>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void partnersAreListedWithLogin() {
        // The local root ends in a slash, so the client's API path is appended to it.
        ERacuniClient client = new ERacuniClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", "user", "secret", "tok");

        List<Partner> partners = client.getPartners();

        assertEquals(1, partners.size());
        assertEquals("P1", partners.get(0).getPartnerCode());
        assertEquals("Shop", partners.get(0).getCompanyName());
        // The expected attribute is computed with the same MD5 helper, so no literal digest
        // appears in the test.
        assertTrue(receivedBody, receivedBody.contains("md5pass=\"" + DigestUtils.md5Hex("secret") + "\""));
        assertTrue(receivedBody, receivedBody.contains("name=\"PartnerList\""));
    }
}
