/*
 * A JAX-RS client filter that signs each outgoing request with Basic credentials built by an
 * Authenticator.
 */
package si.quasara.mbills.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Adds the Basic authorization header, with credentials made anew for every request.
 */
public class MbillsBasicAuthentication implements ClientRequestFilter {
	private final Authenticator authenticator;

	public MbillsBasicAuthentication(Authenticator authenticator) {
		this.authenticator = authenticator;
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		String nonce = authenticator.createNonce();
		// Seconds since the epoch; the same value goes into both the user name and the password.
		long timestamp = System.currentTimeMillis() / 1000;
		// Only the URI path is signed, so a query string never enters the password.
		String path = requestContext.getUri().getPath();
		String credentials = authenticator.getUsername(nonce, timestamp) + ":" + authenticator.getPassword(nonce, timestamp, path);
		// putSingle replaces any Authorization header that was already set.
		requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION,
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
