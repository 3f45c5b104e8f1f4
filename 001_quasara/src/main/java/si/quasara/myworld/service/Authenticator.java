package si.quasara.myworld.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Signs every request to the MyWorld service in with the dealer's user name and secret (Basic
 * authorization).
 */
public class Authenticator implements ClientRequestFilter {

	private final String username;
	private final String secret;

	public Authenticator(String username, String secret) {
		this.username = username;
		this.secret = secret;
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		String credentials = username + ":" + secret;
		requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION,
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
