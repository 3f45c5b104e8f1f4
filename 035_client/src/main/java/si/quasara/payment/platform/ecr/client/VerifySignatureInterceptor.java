/*
 * Checks response bodies against the payload-signature header before they are deserialized. The
 * header is looked up case-insensitively; if it is absent or empty, the body is read without any
 * check. Otherwise the whole body is read as UTF-8 and passed to SignatureValidator with the
 * signature. If the validator accepts it, the body is put back as a fresh stream so the next
 * reader can deserialize it.
 */
package si.quasara.payment.platform.ecr.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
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

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        String receivedSignature = getReceivedSignature(context.getHeaders());
        if (receivedSignature == null || receivedSignature.isEmpty()) {
            return context.proceed();
        }

        // Reading the body drains the original stream, so a new stream must be set before proceed
        // is called.
        String body = getBody(context);

        try {
            // InvalidSignatureException is unchecked and not among the caught types, so it reaches
            // the caller unchanged; only the listed checked crypto failures are wrapped in
            // RuntimeException.
            boolean isValid = new SignatureValidator().isValid(body, receivedSignature);
            if (isValid) {
                context.setInputStream(new ByteArrayInputStream(body.getBytes(CHARSET)));
                return context.proceed();
            } else {
                throw new InvalidSignatureException();
            }
        } catch (SignatureException | NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    private String getBody(ReaderInterceptorContext context) {
        try {
            return new String(context.getInputStream().readAllBytes(), CHARSET);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String getReceivedSignature(final MultivaluedMap<String, String> headers) {
        // signature key matching must be case insensitive
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(PAYLOAD_SIGNATURE_HEADER_KEY)) {
                List<String> values = headers.get(key);
                // Only the first value of the first matching key is used; an empty value list
                // counts as no signature.
                return values.isEmpty() ? null : values.get(0);
            }
        }
        // Reached on every response that lacks the header, and prints to standard output.
        System.out.println(PAYLOAD_SIGNATURE_HEADER_KEY + " key not found in header.");
        return null;
    }
}
