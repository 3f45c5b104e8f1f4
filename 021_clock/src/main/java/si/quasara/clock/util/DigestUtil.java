/*
 * Checks the response for a 401 that carries a Digest header and parses the challenge into
 * parameters with lowercase keys. It then hashes the credentials together with the request method
 * and raw URI, and builds the Authorization value in the qop=auth form when qop is offered,
 * otherwise in the plain form. It holds no state except the shared SecureRandom that makes each
 * cnonce.
 */
package si.quasara.clock.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;

/**
 * HTTP digest authentication (RFC 2617, MD5): the Authorization value that answers a 401
 * response's Digest challenge for the same request.
 */
public class DigestUtil {

	/**
	 * Matches name="quoted" or name=bare pairs; for realm="clock", qop="auth", group 2 holds clock
	 * and auth, and group 3 holds bare values.
	 */
	private static final Pattern PARAMETER = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null unless the response is a 401 with a Digest challenge.
	 */
	public static String getDigestResponse(String user, String password,
			ClientRequestContext requestContext, ClientResponseContext responseContext) {
		// regionMatches ignores case over the 7 characters of "Digest ", which substring(7) then
		// skips.
		String challenge = responseContext.getHeaderString("WWW-Authenticate");
		if (responseContext.getStatus() != 401 || challenge == null
				|| !challenge.regionMatches(true, 0, "Digest ", 0, 7)) {
			return null;
		}
		Map<String, String> parameters = new HashMap<>();
		Matcher matcher = PARAMETER.matcher(challenge.substring(7));
		while (matcher.find()) {
			// A parameter repeated in the challenge keeps its last value.
			parameters.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
		String realm = Utils.checkNull(parameters.get("realm"));
		String nonce = Utils.checkNull(parameters.get("nonce"));
		// The same uri string goes into HA2 and into the header, so both sides hash identical
		// text.
		String uri = requestContext.getUri().getRawPath()
				+ (requestContext.getUri().getRawQuery() != null ? "?" + requestContext.getUri().getRawQuery() : "");
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(requestContext.getMethod() + ":" + uri);

		StringBuilder header = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		if (parameters.containsKey("qop")) {
			String cnonce = Long.toHexString(RANDOM.nextLong());
			String nc = "00000001";
			header.append(", qop=auth, nc=").append(nc)
					.append(", cnonce=\"").append(cnonce)
					.append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		if (parameters.containsKey("opaque")) {
			header.append(", opaque=\"").append(parameters.get("opaque")).append('"');
		}
		return header.toString();
	}

	/**
	 * Lowercase hex of the MD5 digest, 32 characters long; %02x prints a negative byte as
	 * unsigned, so -1 gives ff.
	 */
	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
