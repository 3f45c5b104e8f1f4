package si.quasara.mbills.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Builds the credentials of one request: the user name is "apiKey.nonce.timestamp" and the
 * password the SHA-256 (hex) of api key, nonce, timestamp, request path and secret key.
 */
public class Authenticator {
	private final String apiKey;
	private final String secretKey;

	public Authenticator(String apiKey, String secretKey) {
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	public String getUsername(String nonce, long timestamp) {
		return apiKey + "." + nonce + "." + timestamp;
	}

	public String getPassword(String nonce, long timestamp, String path) {
		return sha256Hex(apiKey + nonce + timestamp + path + secretKey);
	}

	public String createNonce() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String sha256Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
