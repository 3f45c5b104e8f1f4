/*
 * Client request filter that sets the API key header on each outgoing request; putSingle replaces
 * any value already under that name, so the header carries exactly one key.
 */
package si.quasara.ordering.wolt.client;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * Puts the venue's API key on every request.
 */
public class WoltAuthHeaderFilter implements ClientRequestFilter {

    public static final String API_KEY_HEADER = "WOLT-API-KEY";

    private final String apiKey;

    public WoltAuthHeaderFilter(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(API_KEY_HEADER, apiKey);
    }
}
