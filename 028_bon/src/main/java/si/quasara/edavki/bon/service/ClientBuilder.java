/*
 * Hands out ServiceApi proxies built on one of two lazily created, cached RESTEasy clients, each
 * backed by a pooled Apache HTTP client. Both clients get the same TLS setup, JSON provider and
 * 400/500 error filters. The secured one also registers ServiceApiAuthenticationFilter, which adds
 * a bearer token to each request. TokenProvider calls authenticate through the unsecured client.
 */
package si.quasara.edavki.bon.service;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;

import si.quasara.edavki.bon.FasterXmlJacksonJsonProvider;

public class ClientBuilder {

    private static ClientBuilder instance;

    /**
     * Built on the first secured request and reused for every later secured proxy.
     */
    private Client securedClient;
    /**
     * Built on the first unsecured request and reused afterwards; it has no authentication filter.
     */
    private Client unsecuredClient;

    private ClientBuilder() {
    }

    public static ClientBuilder getInstance() {
        if (instance == null) {
            instance = new ClientBuilder();
        }
        return instance;
    }

    /**
     * Each call builds a new proxy on a shared HTTP client. HostnameProvider.init must
     * have run first or this throws.
     */
    public ServiceApi getServiceApiClient() {
        return getServiceApiClient(true);
    }

    public ServiceApi getServiceApiUnsecureClient() {
        return getServiceApiClient(false);
    }

    private ServiceApi getServiceApiClient(boolean secured) {
        Client client = getCachedClient(secured);
        // The base URL is read on every call. If HostnameProvider is initialised again, later
        // proxies target the new URL while the cached clients stay the same. The cast on the next
        // line requires RESTEasy to be the JAX-RS implementation in use.
        WebTarget target = client.target(HostnameProvider.getInstance().getHostname());
        ResteasyWebTarget restTarget = (ResteasyWebTarget) target;
        return restTarget.proxy(ServiceApi.class);
    }

    /**
     * Synchronized so that concurrent first calls build at most one client of each kind. Once
     * built, a client is never replaced.
     */
    private synchronized Client getCachedClient(boolean secured) {
        if (secured) {
            if (securedClient == null) {
                securedClient = getRestEasyClient(true);
            }
            return securedClient;
        }
        if (unsecuredClient == null) {
            unsecuredClient = getRestEasyClient(false);
        }
        return unsecuredClient;
    }

    /**
     * Trust comes from the JVM default trust store. PoolingHttpClientConnectionManager lets the
     * shared client serve several requests at a time.
     */
    private Client getRestEasyClient(boolean secured) {
        try {
            // system default trust store
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
            // Both schemes are registered, so a base URL with either http or https finds a socket
            // factory; the EndpointType URLs use https.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("https", socketFactory)
                    .register("http", new PlainConnectionSocketFactory())
                    .build();

            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(cm).setSSLSocketFactory(socketFactory).build();

            ResteasyClient resteasyClient = buildRestEasyClient(httpClient);

            // The secured flag only adds the authentication filter; TLS setup is identical for
            // both clients. Registering the class lets RESTEasy create the filter instance.
            if (secured) {
                resteasyClient.register(ServiceApiAuthenticationFilter.class);
            }
            return resteasyClient;
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // Checked TLS setup exceptions are rethrown unchecked. Because the cached field then
            // stays null, the next request tries to build the client again.
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers the Jackson provider at USER priority plus the 500 and 400 filters on every
     * client, then installs an engine over the given pooled HTTP client. The cast relies on
     * newBuilder returning RESTEasy's builder.
     */
    private ResteasyClient buildRestEasyClient(CloseableHttpClient httpClient) {
        return ((ResteasyClientBuilder) javax.ws.rs.client.ClientBuilder.newBuilder()
                .register(new FasterXmlJacksonJsonProvider(Collections.EMPTY_SET), Priorities.USER)
                .register(ServiceApiInternalServerErrorFilter.class)
                .register(ServiceApiBadRequestFilter.class))
                .httpEngine(new ApacheHttpClient43Engine(httpClient, null)).build();
    }
}
