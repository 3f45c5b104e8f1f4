/*
 * Checks EcrResourceClient end to end against an in-process HttpServer rebuilt for each test on a
 * port the OS chooses. The client gets an HMAC filter with a fixed key and builds its API proxy on
 * baseUrl. The server handler records the Authorization and hmac-value headers it receives, uses
 * HmacUtils with the same key to compute the HMAC it expects over the exact body bytes and path,
 * and then answers with one revision in JSON. After the call the test compares both headers and
 * checks that the revision was parsed.
 */
package si.quasara.cloud.inventory.revision.ecr.client;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.ws.rs.client.ClientRequestFilter;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import si.quasara.cloud.inventory.revision.Environment;
import si.quasara.cloud.inventory.revision.ecr.HmacUtils;
import si.quasara.cloud.inventory.revision.ecr.client.resource.JavaxEcrResource;
import si.quasara.cloud.inventory.revision.ecr.v1.CreateRevision;
import si.quasara.cloud.inventory.revision.ecr.v1.Revision;
import si.quasara.cloud.inventory.revision.ecr.v1.Status;

public class EcrResourceClientTest {

    /**
     * The same key goes to the filter and to HmacUtils, so the two HMACs match only if the body
     * and path arrive unchanged.
     */
    private static final String HMAC_KEY = "00112233445566778899aabbccddeeff";

    // read in the super constructor, so it cannot be an instance field
    private static String baseUrl;

    private HttpServer server;
    /**
     * Written on the server thread during the request and read by the test after the call returns.
     */
    private String receivedAuthorization;
    private String expectedHmac;
    private String receivedHmac;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            receivedAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            receivedHmac = exchange.getRequestHeaders().getFirst("hmac-value");
            try {
                expectedHmac = new HmacUtils().calculate(body, exchange.getRequestURI().getPath(), HMAC_KEY);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] answer = ("{\"id\":\"r-1\",\"status\":\"IN_PROGRESS\",\"posId\":\"7\",\"entries\":[]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact byte length is sent as the Content-Length.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void createNewRevisionIsSignedAndAnswered() {
        ClientRequestFilter hmacFilter = new AbstractHmacSecurityFilter() {
            @Override
            protected String getHmacKey() {
                return HMAC_KEY;
            }
        };
        // STAGING is still the environment passed in, so the expected Basic password below is the
        // STAGING one.
        EcrResourceClient client = new EcrResourceClient(Environment.STAGING, Collections.singletonList(hmacFilter), Collections.emptyList()) {
            @Override
            protected JavaxEcrResource createJavaxApi(ResteasyClient client, Environment environment) {
                return client.target(baseUrl).proxy(JavaxEcrResource.class);
            }
        };
        CreateRevision createRevision = new CreateRevision();
        createRevision.setPosId("7");

        Revision revision = client.getJavaxApi().createNewRevision("client-1", createRevision);

        assertEquals("r-1", revision.getId());
        assertEquals(Status.IN_PROGRESS, revision.getStatus());
        assertEquals(expectedHmac, receivedHmac);
        // The expected value is Basic followed by the base64 of ecr:password, using the password
        // PassProvider gives for STAGING.
        assertEquals("Basic " + Base64.getEncoder().encodeToString(("ecr:" + PassProvider.getPass(Environment.STAGING)).getBytes(StandardCharsets.UTF_8)),
                receivedAuthorization);
    }
}
