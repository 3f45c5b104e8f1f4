/*
 * Adds a bearer Authorization header to each request sent by the secured client, running at
 * authentication priority.
 */
package si.quasara.edavki.bon.service;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

@Priority(Priorities.AUTHENTICATION)
public class ServiceApiAuthenticationFilter implements ClientRequestFilter {
    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // putSingle replaces any existing Authorization value. getToken may first make a blocking
        // authenticate call when no unexpired token is cached.
        requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + TokenProvider.getInstance().getToken());
    }
}
