/*
 * Checks each response body against the signature in its payload-signature header before the body
 * is deserialized. aroundReadFrom first requires a non-empty header, then reads the whole body as
 * UTF-8 and asks SignatureValidator to check it. On success it replays the same bytes to the next
 * interceptor or reader. A missing or failed signature aborts the read with
 * InvalidSignatureException, so the caller never gets an unverified object.
 */
package si.quasara.advantik.cloud.client.ecr.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

public class VerifySignatureInterceptor implements ReaderInterceptor {

    public static final String PAYLOAD_SIGNATURE_HEADER_KEY = "payload-signature";
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public VerifySignatureInterceptor() {

    }

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {

        String receivedSignature = getReceivedSignature(context.getHeaders());
        // Rejected before the body is read, so an unsigned response is never consumed or
        // deserialized.
        if (receivedSignature == null || receivedSignature.isEmpty()) {
            throw new InvalidSignatureException();
        }

        String body = getBody(context);

        try {
            boolean isValid = new SignatureValidator().isValid(body, receivedSignature);
            if (!isValid) {
                // InvalidSignatureException is not among the types caught below, so it reaches the
                // caller unwrapped.
                throw new InvalidSignatureException();
            }

            // The stream was consumed while reading the body, so hand it back for deserialization.
            context.setInputStream(new ByteArrayInputStream(body.getBytes(CHARSET)));

            return context.proceed();
        } catch (SignatureException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Decodes as UTF-8, line endings and all, as the body was signed. The signature is checked over
     * this text, and deserialization receives the same text.
     */
    private String getBody(ReaderInterceptorContext context) throws IOException {
        return new String(context.getInputStream().readAllBytes(), CHARSET);
    }

    private String getReceivedSignature(MultivaluedMap<String, String> headers) {
        // Header names are matched without regard to case. Only the first value of the first
        // matching key counts, and an empty value list yields null, which aroundReadFrom rejects.
        for (String key :  headers.keySet()) {
            if (key.equalsIgnoreCase(PAYLOAD_SIGNATURE_HEADER_KEY)) {
                List<String> values = headers.get(key);
                if (values.isEmpty()) return null;
                return values.get(0);
            }
        }
        System.out.println(PAYLOAD_SIGNATURE_HEADER_KEY + " key not found in header.");
        return null;
    }


}
