package si.quasara.myworld.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The hash that proves a request comes from the dealer: SHA-256 of the request's hash source
 * followed by the dealer's secret, Base64-encoded.
 */
public class HashCalculator {

	private final String secret;

	public HashCalculator(String secret) {
		this.secret = secret;
	}

	public String calculateBase64Hash(String source) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest((source + secret).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(hash);
	}
}
