/*
 * Computes and checks HMAC-SHA256 signatures over a URI path and a request body. Both public
 * methods build the same bytes: the UTF-8 path, a colon, then the raw body. They sign those bytes
 * with a hex-decoded key and Base64-encode the digest. validate compares the result with a
 * signature supplied by the caller and reports a mismatch or a signing failure as
 * InvalidHmacException.
 */
package si.quasara.cloud.inventory.revision.ecr;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class HmacUtils {

    public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
    public static final String DATA_SEPARATOR = ":";

    /**
     * The expected value must be what calculate returns for the same body, path and key; for
     * example, path "/a" with body "{}" signs the bytes of "/a:{}".
     */
    public void validate(byte [] body, String uriPath, String expectedSignature, String key) throws InvalidHmacException {

        validate(getData(body, uriPath), expectedSignature, key);
    }

    /** Calculate HMAC based on payload and request uri path.
     *
     * @return HMAC result
     */
    public String calculate(byte [] body, String uriPath, String key) throws SignatureException {

        return calculateHmacSignature(getData(body, uriPath), key);
    }

    private void validate(byte[] inputData, String expectedSignature, String key) throws InvalidHmacException {

        try {

            String calculatedSignature = calculateHmacSignature(inputData, key);
            // The comparison is an exact string match, so any differing character, including
            // padding, is a mismatch.
            if (!expectedSignature.equals(calculatedSignature)) {
                throw new InvalidHmacException();
            }

        } catch (SignatureException e) {
            // A key that cannot be decoded, or a MAC error, surfaces as the same exception type as
            // a wrong signature, with the cause attached.
            throw new InvalidHmacException(e);
        }
    }

    private String calculateHmacSignature(byte[] data, String key) throws IllegalArgumentException, SignatureException {

        try {

            // The key is hex text, so "0a1b" becomes two raw bytes; an odd length or a non-hex
            // character throws, and that lands in the catch below.
            byte[] rawKey = Hex.decodeHex(key.toCharArray());

            SecretKeySpec signingKey = new SecretKeySpec(rawKey, HMAC_SHA256_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data);

            // A 32-byte SHA-256 digest Base64-encodes to 44 ASCII characters ending in one '='.
            return new String(Base64.encodeBase64(rawHmac));

        } catch (Exception e) {
            // Only the message of the original failure is kept, not the exception itself.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    private byte[] getData(byte [] body, String uriPath) {

        // Path "/v1/x" gives the prefix "/v1/x:"; with an empty body the signed data is just this
        // prefix.
        byte[] uriWithSeparator = (uriPath + DATA_SEPARATOR).getBytes(StandardCharsets.UTF_8);

        byte[] data = new byte[uriWithSeparator.length + body.length];

        System.arraycopy(uriWithSeparator, 0, data, 0, uriWithSeparator.length);
        System.arraycopy(body, 0, data, uriWithSeparator.length, body.length);

        return data;
    }
}
