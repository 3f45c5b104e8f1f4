/*
 * Creates a RESTEasy client that sends its requests through the given Apache HttpClient and reads
 * and writes JSON with the Jackson provider. Calling withBasicAuthentication before build adds a
 * context provider that puts a Basic scheme into an auth cache for the target host. As a result,
 * that host gets Basic authentication from the first request on, instead of only after a
 * challenge.
 */
package si.quasara.blagajna.common.rest;

import java.util.Collections;

import javax.ws.rs.client.ClientBuilder;

import org.apache.http.HttpHost;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.protocol.BasicHttpContext;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;
import org.jboss.resteasy.client.jaxrs.engines.HttpContextProvider;

public class AdvantikResteasyClientBuilder {

    private HttpClient httpClient;
    private HttpContextProvider contextProvider;

    public AdvantikResteasyClientBuilder(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public AdvantikResteasyClientBuilder withBasicAuthentication(HttpHost targetHost) {

        // A new cache and context are built each time the engine asks for a context, so no auth
        // state is shared between calls.
        this.contextProvider = () -> {
            // Create AuthCache instance
            AuthCache authCache = new BasicAuthCache();
            // Generate BASIC scheme object and add it to the local auth cache
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);

            // Add AuthCache to the execution context
            BasicHttpContext basicContext = new BasicHttpContext();
            basicContext.setAttribute(HttpClientContext.AUTH_CACHE, authCache);
            return basicContext;
        };
        return this;
    }

    /**
     * The cast needs the RESTEasy builder to be the JAX-RS implementation found at runtime. The
     * provider is registered with priority 5000 and an empty feature set. Without a prior
     * withBasicAuthentication call, a null context provider goes to the engine.
     */
    public ResteasyClient build() {
        return ((ResteasyClientBuilder) ClientBuilder.newBuilder()
            .register(new FasterXmlJacksonJsonProvider(Collections.EMPTY_SET), 5000))
            .httpEngine(new ApacheHttpClient43Engine(httpClient, contextProvider))
            .build();
    }
}
