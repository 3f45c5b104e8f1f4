package si.quasara.fiscalisation.aut;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the turnover counter of a receipt (RKSV): AES-256 in counter mode with the first
 * 16 bytes of the SHA-256 of cash register id and receipt id as the initial counter block.
 */
public class AesUtils {

    /**
     * The counter as 8 bytes big-endian, encrypted and in Base64.
     */
    public static String encryptSalesCounter(String cashRegisterId, String receiptId, String base64AesKey, long salesCounter)
            throws GeneralSecurityException {
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest((cashRegisterId + receiptId).getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(base64AesKey), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(ByteBuffer.allocate(8).putLong(salesCounter).array());
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
