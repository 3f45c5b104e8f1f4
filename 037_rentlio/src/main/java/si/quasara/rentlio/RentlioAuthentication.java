/*
 * Adds the stored key as an "apiKey" header to each outgoing request of any JAX-RS client this
 * filter is registered on.
 */
package si.quasara.rentlio;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

public class RentlioAuthentication implements ClientRequestFilter {

    private String apiKey;

    public RentlioAuthentication(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        requestContext.getHeaders().add("apiKey", apiKey);
    }
}
