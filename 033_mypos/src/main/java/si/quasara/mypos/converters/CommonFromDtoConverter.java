package si.quasara.mypos.converters;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import si.quasara.mypos.MyPOSServiceApiException;
import si.quasara.mypos.data.ResultStatusMessage;
import si.quasara.mypos.utils.SignatureUtils;

/**
 * Common class for all From DTO classes.
 */
abstract class CommonFromDtoConverter<DTO> {

    /**
     * Data conversion is implemented in subclasses.
     */
    abstract String getDataToSign(DTO dto);

    /**
     * Verifies received signature is authentic.
     */
    protected void verifySignedData(String signedData, byte[] signature) {
        // Encoding and security failures are both reported as SIGNATURE_FAILED, and the caught
        // exception is not attached. Any other exception thrown here passes through unchanged.
        try {
            SignatureUtils.getInstance().verifySignedData(signedData, signature);
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            throw getInvalidSignatureException();
        }
    }

    /**
     * SignatureFailed exception if signature is not valid.
     */
    private MyPOSServiceApiException getInvalidSignatureException() {
        return new MyPOSServiceApiException(ResultStatusMessage.SIGNATURE_FAILED, "Invalid signature!");
    }
}
