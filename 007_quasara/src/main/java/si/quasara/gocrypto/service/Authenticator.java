package si.quasara.gocrypto.service;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Holds the access token until it expires and adds it to every request as a bearer token.
 */
public class Authenticator implements ClientRequestFilter {
	private final String token;
	private final Date expires;

	public Authenticator(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	public boolean isExpired() {
		return expires == null || !new Date().before(expires);
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + token);
	}
}
