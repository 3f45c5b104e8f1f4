package si.quasara.fiscalisation.aut;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

import si.quasara.smartcard.SmartCardSigner;
import si.quasara.smartcard.exception.SigningException;

/**
 * Builds the JWS compact serialization of a receipt, signed by the signature card. When the card
 * can not sign, the signature part marks the failed signature device, as the regulation asks.
 */
public class JwsBuilder {
    private static final Logger LOG = Logger.getLogger(JwsBuilder.class);

    private final SmartCardSigner signer;
    private final String pin;

    public JwsBuilder(SmartCardSigner signer, String pin) {
        this.signer = signer;
        this.pin = pin;
    }

    public String generate(String header, String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signingInput = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        byte[] signature;
        try {
            signature = signer.sign(signingInput, pin);
        } catch (SigningException e) {
            LOG.error("Receipt signature failed", e);
            signature = RksvUtils.SIGNATURE_DEVICE_FAILED.getBytes(StandardCharsets.UTF_8);
        }
        return signingInput + "." + encoder.encodeToString(signature);
    }
}
