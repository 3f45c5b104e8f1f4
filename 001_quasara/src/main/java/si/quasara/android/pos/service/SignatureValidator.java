/*
 * Verifies a device's signature: isValid creates a new Signature on each call, loads the public
 * key from the classpath resource again each time, feeds it the bytes of the SignedData and checks
 * them against the decoded signature.
 */
package si.quasara.android.pos.service;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks a Base64 SHA256withRSA signature of the signed data against the Android POS application's
 * public key, read from the resource android-pos.pub (Base64 of the X.509 encoded key) beside this class.
 */
public class SignatureValidator {
    public static final String PUBLIC_KEY_RESOURCE = "android-pos.pub";
    public static final String ALGORITHM = "SHA256withRSA";

    public boolean isValid(SignedData signedData, String signature) throws SignatureException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        if (signature == null) {
            return false;
        }
        Signature verifier = Signature.getInstance(ALGORITHM);
        verifier.initVerify(readPublicKey());
        verifier.update(signedData.getBytes());
        try {
            // Trimming drops surrounding whitespace before decoding; text that is still not Base64
            // makes the decoder throw IllegalArgumentException, turned here into a
            // SignatureException so callers handle one checked type.
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (IllegalArgumentException e) {
            throw new SignatureException("Signature is not Base64", e);
        }
    }

    private PublicKey readPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        try (InputStream in = SignatureValidator.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            // The MIME decoder, unlike the basic one used for the signature, skips line breaks and
            // other non-Base64 characters, so the key file may be wrapped across lines.
            byte[] encoded = Base64.getMimeDecoder().decode(in.readAllBytes());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + PUBLIC_KEY_RESOURCE, e);
        }
    }
}
