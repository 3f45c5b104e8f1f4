/*
 * Tests the ECR client against a local HttpServer that returns the current response field. Every
 * reply carries the current signature field in a Payload-Signature header. Each test sets
 * signature, and sometimes response, before calling the client. The sign helper signs text with
 * the test private key so the client can verify it against its public key.
 */
package si.quasara.advantik.cloud.client.ecr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.advantik.cloud.client.ecr.dto.v1.WoltVenue;

public class EcrResourceClientImplTest {

    private static final String VENUES = "[{\"id\":\"v1\",\"name\":\"Bar\",\"venueId\":\"123456789012345678901234\",\"taxNumber\":\"12345678\"}]";

    private HttpServer server;
    /**
     * JUnit 4 creates a new test instance for each method, so a response replaced in one test does
     * not carry over to the next.
     */
    private String response = VENUES;
    private String signature;
    private String path;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is recorded, without the query string.
            path = exchange.getRequestURI().getPath();
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The header carries whatever sign produced for this test. The server itself never
            // checks it.
            exchange.getResponseHeaders().add("Payload-Signature", signature);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(HostnameProvider.HOSTNAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(HostnameProvider.HOSTNAME_PROPERTY);
    }

    @Test
    public void findsWoltVenuesOfSignedResponse() throws Exception {
        signature = sign(VENUES);
        List<WoltVenue> venues = new EcrResourceClientImpl(Environment.STAGING).getJavaxApi().findWoltVenuesByTaxNumber("12345678");
        // The tax number ends up as the last path segment under /rest/ecr/v1/wolt/venues/.
        assertEquals("/rest/ecr/v1/wolt/venues/12345678", path);
        assertEquals(1, venues.size());
        assertEquals("123456789012345678901234", venues.get(0).getVenueId());
    }

    @Test
    public void checksSignatureOverBodyAsSent() throws Exception {
        // Inserting \r\n after every comma and adding a trailing \n gives the same JSON with
        // different bytes. The test passes only if verification covers the body exactly as
        // received, not a re-serialized copy.
        response = VENUES.replace(",", ",\r\n") + "\n";
        signature = sign(response);
        assertEquals(1, new EcrResourceClientImpl(Environment.STAGING).getJavaxApi().findWoltVenuesByTaxNumber("12345678").size());
    }

    @Test
    public void rejectsResponseSignedForOtherBody() throws Exception {
        // The signature covers "[]" while the server sends VENUES, so verification must fail.
        signature = sign("[]");
        try {
            // The server answers every path with the same body, so this call gets the signed
            // mismatch as well.
            new EcrResourceClientImpl(Environment.STAGING).getJavaxApi().getWoltVenue("v1");
            fail();
        } catch (RuntimeException e) {
            // the signature check refuses the body before it is mapped
        }
    }

    private static String sign(String body) throws Exception {
        // The test key resource is Base64 of a PKCS#8 private key. The MIME decoder tolerates line
        // breaks in it.
        byte[] key = Base64.getMimeDecoder().decode(EcrResourceClientImplTest.class.getResourceAsStream("payload-signature.key").readAllBytes());
        Signature signer = Signature.getInstance(SignatureValidator.ALGORITHM);
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        // Signs the UTF-8 bytes of the text exactly as given, with no trimming or normalization.
        signer.update(body.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
