/*
 * Builds, once per instance, a RESTEasy proxy for an API interface chosen by the subclass. An
 * Apache HTTP client with fixed timeouts is wrapped in a RESTEasy client that carries the API key
 * and an optional response interceptor. The client is then given the custom Jackson mapper and
 * pointed at the environment's host.
 */
package si.quasara.ordering.wolt.client;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;

import si.quasara.ordering.wolt.WoltEnvironment;

/**
 * Wrapper around Wolt Rest api.
 * api key is used to authorise requests.
 */
public abstract class AbstractWoltApiClient<ORDER_API> {

    private final ORDER_API orderApi;
    private final WoltEnvironment environment;
    private final String apiKey;
    private final MyResponseInterceptor responseInterceptor;

    public AbstractWoltApiClient(WoltEnvironment environment, String apiKey) {
        this(environment, apiKey, null);
    }

    public AbstractWoltApiClient(WoltEnvironment environment, String apiKey, MyResponseInterceptor responseInterceptor) {
        this.environment = environment;
        this.apiKey = apiKey;
        this.responseInterceptor = responseInterceptor;
        // The proxy is built inside the constructor, so getProxyInterface runs before subclass
        // fields are set and must not rely on them. The host is also read here, so the
        // wolt.api.url property must be set before construction to take effect.
        this.orderApi = initApi();
    }

    private ORDER_API initApi() {
        ResteasyClient client = getClient();
        client.register(new CustomObjectMapperProvider());

        return client
                .target(environment.getHostName())
                .proxy(getProxyInterface());
    }

    public ORDER_API getOrderApi() {
        return orderApi;
    }

    protected abstract Class<ORDER_API> getProxyInterface();

    private ResteasyClient getClient() {
        try {
            CloseableHttpClient httpClient = new TrustfulHttpClientBuilder().build();
            return new MyResteasyClientBuilder(httpClient, apiKey, responseInterceptor).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Checked SSL setup failures reach the caller as an unchecked RuntimeException from
            // the constructor.
            throw new RuntimeException(e);
        }
    }

}
