/*
 * Integration test of EStoritveApiClientImpl against an in-process HTTP server on a free loopback
 * port. The handler records each request path and query, hands out numbered session ids on login,
 * answers the role probe with a server error, and stores the body of any other request. The test
 * sends the same envelope twice. It then checks, from the recorded request order, that the client
 * logs in, posts, probes its session, and posts again under a new session id from a second login.
 */
package si.quasara.bizbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import si.quasara.bizbox.estoritve.dto.Document;
import si.quasara.bizbox.estoritve.dto.DocumentFormat;
import si.quasara.bizbox.estoritve.dto.Envelope;

public class EStoritveApiClientImplTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private String sentBody;
    private int logins;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, which the test reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stripping the service prefix lets the assertions compare short paths.
            String path = exchange.getRequestURI().getPath().replace("/eStoritveRest/EStoritveRest", "");
            // getQuery returns null when there is no query, so such a request is recorded as
            // "path?null".
            requests.add(path + "?" + exchange.getRequestURI().getQuery());
            if (path.equals("/login")) {
                // The pre-increment makes the first login answer session1 and the next one
                // session2, and the asserted guid values depend on that.
                respond(exchange, 200, "{\"response\":\"session" + (++logins) + "\"}");
            } else if (path.equals("/roles/my")) {
                // the first session has expired by the time it is probed
                respond(exchange, 500, "{\"message\":\"Session does not exists!\"}");
            } else {
                // Only the last body of a request other than a login or probe is kept, so the
                // final assertion sees the second post.
                sentBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                respond(exchange, 200, "{\"response\":\"OK\"}");
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsDocumentAndLogsInAgainWhenSessionExpired() throws Exception {
        EStoritveApiClient client = new EStoritveApiClientImpl("http://127.0.0.1:" + server.getAddress().getPort(), "user", "pass", "12345678");
        Envelope envelope = new Envelope();
        Document document = new Document();
        document.setFormat(DocumentFormat.ESLOG_2_0);
        document.setRawData("PA==");
        envelope.setDocument(document);

        assertEquals("OK", client.sendDocument(envelope));
        assertEquals("OK", client.sendDocument(envelope));

        assertEquals("/login?userName=user&password=pass", requests.get(0));
        assertEquals("/documents/json?guid=session1&isArchived=false", requests.get(1));
        assertEquals("/roles/my?guid=session1", requests.get(2));
        // Index 3 is not asserted, but session2 can only come from a second login, and index 3 is
        // the only slot left for it.
        assertEquals("/documents/json?guid=session2&isArchived=false", requests.get(4));
        assertTrue(sentBody, sentBody.contains("\"format\":\"ESLOG.2_0\"") && sentBody.contains("\"rawData\":\"PA==\""));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // Passing the exact byte count sends a fixed-length body instead of chunked encoding.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
