/*
 * Builds a RESTEasy JAX-RS client that sends requests through a caller-supplied Apache HttpClient
 * and maps JSON with Jackson. Calling withBasicAuthentication before build is optional. It primes
 * Basic authentication for one host, using credentials that the HttpClient itself must supply.
 */
package si.quasara.bizbox;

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
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

public class MyResteasyClientBuilder {
    private HttpClient httpClient;
    private HttpContextProvider contextProvider;

    public MyResteasyClientBuilder(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public MyResteasyClientBuilder withBasicAuthentication(HttpHost targetHost) {
        // Each context gets a new auth cache that already holds a Basic scheme for targetHost, so
        // the client authenticates preemptively instead of waiting for a 401 challenge.
        this.contextProvider = () -> {
            AuthCache authCache = new BasicAuthCache();
            BasicScheme basicAuth = new BasicScheme();
            authCache.put(targetHost, basicAuth);

            BasicHttpContext basicContext = new BasicHttpContext();
            basicContext.setAttribute(HttpClientContext.AUTH_CACHE, authCache);
            return basicContext;
        };
        return this;
    }

    public ResteasyClient build() {
        // The cast works only when RESTEasy is the active JAX-RS implementation. contextProvider
        // stays null unless withBasicAuthentication ran first.
        return ((ResteasyClientBuilder) ClientBuilder.newBuilder()
                .register(new ResteasyJackson2Provider()))
                .httpEngine(new ApacheHttpClient43Engine(this.httpClient, contextProvider))
                .build();
    }
}
