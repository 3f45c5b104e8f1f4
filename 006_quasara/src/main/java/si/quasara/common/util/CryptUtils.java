/*
 * Encrypts strings or byte arrays with AES under a 16-character key and returns Base64 text, and
 * decrypts that text back to a UTF-8 string. Each call builds its own Cipher and derives the key
 * from the stored string, so instances keep no cipher state between calls. Empty input gives an
 * empty string in both directions, and checked crypto or encoding exceptions are rethrown wrapped
 * in RuntimeException.
 */
package si.quasara.common.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {

	public static final String CHARSET = "UTF-8";

	private String key;

	/**
	 * The length check counts characters, so 16 ASCII characters become a 16-byte AES-128 key once
	 * encoded as UTF-8.
	 */
	public CryptUtils(String key) {
		if (key.length() != 16) {
			throw new IllegalArgumentException("Key must be 16 characters long.");
		}

		this.key = key;
	}

	private SecretKey getKey() throws UnsupportedEncodingException {
		return new SecretKeySpec(key.getBytes(CHARSET), "AES");
	}

	public String encrypt(String value) {
		// Null or empty text short-circuits to an empty string, so it never reaches the cipher.
		if (StringUtils.isEmptyOrNull(value)) {
			return "";
		}
		try {
			return encrypt(value.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String encrypt(byte[] value) {
		if (value.length == 0) {
			return "";
		}
		try {
			final byte[] uncodeddata = value;
			// PKCS5 padding fills the input up to whole 16-byte blocks: 5 bytes encrypt to 16
			// bytes (24 Base64 characters), and exactly 16 bytes encrypt to 32.
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey());
			final byte[] encodeddata = cipher.doFinal(uncodeddata);
			return Base64.getEncoder().encodeToString(encodeddata);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Expects the bytes of the Base64 text produced by encrypt, not raw cipher bytes.
	 */
	public String decrypt(byte[] encryptedText) {
		if (encryptedText.length == 0) {
			return "";
		}
		try {
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey());
			// Base64 is decoded before doFinal because the cipher works on raw bytes.
			final byte[] encodeddata = Base64.getDecoder().decode(encryptedText);
			final byte[] decodeddata = cipher.doFinal(encodeddata);
			return new String(decodeddata, CHARSET);
		} catch (NoSuchPaddingException | UnsupportedEncodingException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException ex) {
			throw new RuntimeException(ex);
		}
	}
}
