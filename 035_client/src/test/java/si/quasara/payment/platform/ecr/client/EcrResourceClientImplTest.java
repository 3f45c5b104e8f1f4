/*
 * Runs the ECR and MG internal resource clients against a local HTTP server. Each test sets the
 * response body and, if wanted, a signature before calling the client. The handler returns both,
 * adding the payload-signature header only when a signature is set, and records the method, path,
 * merchant-id header and request body. Signatures come from a private test key in
 * payload-signature.key, which must pair with SignatureValidator's public key for the signed tests
 * to pass.
 */
package si.quasara.payment.platform.ecr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.payment.platform.ecr.client.resource.JavaxEcrResource;
import si.quasara.payment.platform.ecr.client.resource.JavaxMgInternalResource;
import si.quasara.payment.platform.ecr.dto.v1.FundTransfer;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferRequest;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferStatus;
import si.quasara.payment.platform.ecr.dto.v1.FundTransferType;
import si.quasara.payment.platform.ecr.dto.v1.TransactionData;
import si.quasara.payment.platform.ecr.dto.v1.TransactionStatus;

public class EcrResourceClientImplTest {

    private HttpServer server;
    private String response;
    /**
     * Null leaves the payload-signature header out of the response.
     */
    private String signature;
    private String request;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full so that POST payloads can be checked as text.
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("merchant-id") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (signature != null) {
                exchange.getResponseHeaders().add("payload-signature", signature);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Points every client built in a test at this server through the host-name system
        // property.
        System.setProperty(HostnameProvider.HOSTNAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(HostnameProvider.HOSTNAME_PROPERTY);
    }

    @Test
    public void readsSignedTransactionStatusOfDocument() throws Exception {
        // The amount 12.50 is checked with compareTo, so a difference in scale from JSON number
        // parsing does not matter.
        response = "{\"status\":\"AUTHORISED\",\"authorisedAmount\":12.50,\"documentNumber\":\"1-1-5\"}";
        signature = sign(response);
        JavaxEcrResource resource = new EcrResourceClientImpl(Environment.STAGING, "M1").getJavaxResource();
        TransactionData data = resource.getStatusByDocumentNumber(2024, "1-1-5");
        // The year and the document number become path segments, and M1 is the merchant-id header;
        // startsWith allows for the empty request body that follows.
        assertTrue(request.startsWith("GET /rest/ecr/v1/transaction/status/documentNumber/2024/1-1-5 M1"));
        assertEquals(TransactionStatus.AUTHORISED, data.getStatus());
        assertEquals(0, new BigDecimal("12.50").compareTo(data.getAuthorisedAmount()));
    }

    @Test
    public void rejectsResponseSignedForOtherBody() throws Exception {
        response = "{\"status\":\"REFUSED\"}";
        // The signature is valid but belongs to a different body, so only a check over the bytes
        // actually received can reject it.
        signature = sign("{\"status\":\"AUTHORISED\"}");
        try {
            new EcrResourceClientImpl(Environment.STAGING, "M1").getJavaxResource().getStatusByPspReference("P1");
            // Reached only if the mismatched body was accepted.
            fail();
        } catch (RuntimeException e) {
            // the signature check refuses the body before it is mapped
        }
    }

    @Test
    public void checksSignatureOverBodyAsSent() throws Exception {
        // The CRLF, the lone LF and the trailing newline are all covered by the signature, so the
        // check passes only if it runs over the body exactly as sent.
        response = "{\"status\":\"AUTHORISED\",\r\n\"documentNumber\":\"1-1-5\"}\n";
        signature = sign(response);
        TransactionData data = new EcrResourceClientImpl(Environment.STAGING, "M1").getJavaxResource().getStatusByMerchantReference("R1");
        assertEquals(TransactionStatus.AUTHORISED, data.getStatus());
    }

    @Test
    public void transfersFunds() {
        response = "{\"id\":\"T1\",\"status\":\"INITIATED\",\"amount\":3.00}";
        // No signature is sent here, and the transfer must still map.
        signature = null;
        // The anonymous subclass supplies the password directly through the overridable getPass.
        JavaxMgInternalResource resource = new MgInternalResourceClientImpl(Environment.STAGING) {
            @Override
            protected String getPass() {
                return "secret";
            }
        }.getJavaxResource();
        FundTransferRequest transferRequest = new FundTransferRequest();
        transferRequest.setSourceBalanceAccountId("BA1");
        transferRequest.setAmount(new BigDecimal("3.00"));
        transferRequest.setType(FundTransferType.TERMINAL_RENTAL);
        FundTransfer transfer = resource.transferFunds(transferRequest);
        // Passing request as the message shows the recorded request if the assertion fails.
        assertTrue(request, request.startsWith("POST /rest/mg/internal/v1/fund/transfer/toQuasara"));
        // The JSON body is checked by substrings, so the order of its fields does not matter.
        assertTrue(request, request.contains("\"sourceBalanceAccountId\":\"BA1\"") && request.contains("\"type\":\"TERMINAL_RENTAL\""));
        assertEquals(FundTransferStatus.INITIATED, transfer.getStatus());
        assertEquals("T1", transfer.getId());
    }

    private static String sign(String body) throws Exception {
        // The key is PKCS#8 encoded and Base64 with possible line breaks, which the MIME decoder
        // tolerates.
        byte[] key = Base64.getMimeDecoder().decode(EcrResourceClientImplTest.class.getResourceAsStream("payload-signature.key").readAllBytes());
        Signature signer = Signature.getInstance(SignatureValidator.ALGORITHM);
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
        // UTF-8 here must match the charset the validator uses to read bodies, or every signed
        // test fails.
        signer.update(body.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
