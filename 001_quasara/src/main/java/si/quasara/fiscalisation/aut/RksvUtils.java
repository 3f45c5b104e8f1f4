package si.quasara.fiscalisation.aut;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Formats of the Austrian cash register security regulation (RKSV): the chain value, the QR code
 * representation of a signed receipt and the mark of a receipt the signature device failed to sign.
 */
public class RksvUtils {
    /** The signature part of a receipt signed while the signature device was out of order. */
    public static final String SIGNATURE_DEVICE_FAILED = "Sicherheitseinrichtung ausgefallen";

    /**
     * Base64 of the first 8 bytes of the SHA-256 of the previous receipt's JWS, or of the cash
     * register id for the start receipt.
     */
    public static String calculateChainValue(String previous) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(previous.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signed data followed by "_" and the signature in plain Base64.
     */
    public static String getQRCodeRepresentationFromJWSCompactRepresentation(String jws) {
        String[] parts = jws.split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
        return payload + "_" + Base64.getEncoder().encodeToString(signature);
    }

    public static boolean isFailedCardSignature(String jws) {
        if (jws == null) {
            return false;
        }
        String[] parts = jws.split("\\.");
        return parts.length == 3 && SIGNATURE_DEVICE_FAILED.equals(
                new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
    }
}
