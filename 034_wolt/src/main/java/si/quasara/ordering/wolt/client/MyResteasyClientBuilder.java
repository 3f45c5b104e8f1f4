/*
 * Assembles a RESTEasy client on top of a given Apache HTTP client. It optionally adds a response
 * interceptor and always adds an auth filter built from the API key.
 */
package si.quasara.ordering.wolt.client;

import javax.ws.rs.client.ClientBuilder;

import org.apache.http.client.HttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;

import si.quasara.ordering.wolt.exception.MissingWoltApiKeyException;

public class MyResteasyClientBuilder {

    private final HttpClient httpClient;
    private final MyResponseInterceptor requestInterceptor;
    private final String apiKey;

    public MyResteasyClientBuilder(HttpClient httpClient, String apiKey) {
        this(httpClient, apiKey, null);
    }

    public MyResteasyClientBuilder(HttpClient httpClient, String apiKey, MyResponseInterceptor requestInterceptor) {
        this.httpClient = httpClient;
        this.requestInterceptor = requestInterceptor;
        // A null or empty key fails here with MissingWoltApiKeyException, before any client is
        // built.
        if (apiKey == null || apiKey.isEmpty())
            throw new MissingWoltApiKeyException();
        this.apiKey = apiKey;
    }

    public ResteasyClient build() {
        ResteasyClientBuilder clientBuilder = ((ResteasyClientBuilder) ClientBuilder.newBuilder())
                .httpEngine(new ApacheHttpClient43Engine(httpClient));
        // The interceptor is optional and is registered on the builder, while the auth filter is
        // registered on the client after it is built.
        if (requestInterceptor != null)
            clientBuilder.register(requestInterceptor);
        ResteasyClient client = clientBuilder.build();
        client.register(new WoltAuthHeaderFilter(apiKey));
        return client;
    }

}
