/*
 * Answers HTTP digest challenges for a JAX-RS client. After each response, DigestUtil derives an
 * Authorization value from the stored credentials and the exchange, and that value is kept under
 * the request path. The next request to that path carries the value once. The map is the only
 * state the two filters share.
 */
package si.quasara.clock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import si.quasara.clock.util.DigestUtil;

public class ClockAuthentication implements ClientRequestFilter, ClientResponseFilter {

	private final String apiUser;
	private final String apiKey;
	private final Map<String, String> digestResponseMap = new HashMap<>();

	public ClockAuthentication(String apiUser, String apiKey) {
		this.apiUser = apiUser;
		this.apiKey = apiKey;
	}

	@Override
	public void filter(ClientRequestContext requestContext) throws IOException {
		if (digestResponseMap
				.containsKey(requestContext.getUri().getPath())) {
			requestContext.getHeaders().putSingle("Authorization",
					digestResponseMap.get(requestContext.getUri().getPath()));
			// Removing the entry makes each derived header apply to exactly one later request. A
			// further request to the same path goes out without it.
			digestResponseMap.remove(requestContext.getUri().getPath());
		}

	}

	@Override
	public void filter(ClientRequestContext requestContext,
			ClientResponseContext responseContext) throws IOException {
		parseResponse(requestContext, responseContext);

	}

	private void parseResponse(ClientRequestContext requestContext,
			ClientResponseContext responseContext) {
		String digestResponse = DigestUtil.getDigestResponse(apiUser, apiKey,
				requestContext, responseContext);
		// Nothing is stored when DigestUtil returns null, so a value already pending for the path
		// stays untouched.
		if (digestResponse != null) {
			digestResponseMap.put(requestContext.getUri().getPath(),
					digestResponse);
		}
	}

}
