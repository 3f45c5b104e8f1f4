/*
 * Wraps the WooCommerce REST endpoints in a typed client. The constructor builds a RESTEasy client
 * on an Apache HTTP client with a custom TLS socket factory, registers basic authentication and a
 * Jackson JSON provider, and binds the WooCommerceApi interface as a proxy to the given host. Each
 * public method forwards to that one proxy, sometimes filling in query values.
 */
package si.quasara.woocommerce;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

import si.quasara.woocommerce.dto.Order;
import si.quasara.woocommerce.dto.Product;
import si.quasara.woocommerce.service.WooCommerceApi;

/**
 * Representation class of WooCommerce REST Services
 *
 */
public class WooCommerceClient {

    /**
     * Built once in the constructor and shared by every call, so all requests reuse its
     * credentials and connection setup.
     */
    private final WooCommerceApi wooCommerceApi;

    public WooCommerceClient(String apiHostName, String apiKey, String apiSecret) {
        wooCommerceApi = getApi(apiHostName, apiKey, apiSecret);
    }

    private WooCommerceApi getApi(String apiHostName, String apiKey, String apiSecret) {
        return getAuthenticatedClient(apiKey, apiSecret).target(apiHostName).proxy(WooCommerceApi.class);
    }

    private ResteasyClient getAuthenticatedClient(String apiKey, String apiSecret) {
        ResteasyClient client = getClient();
        // Key and secret go into an Authorization header on every request sent through this
        // client.
        client.register(new BasicAuthentication(apiKey, apiSecret));
        return client;
    }

    private ResteasyClient getClient() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // default trust managers validate the server certificate chain
            sc.init(null, null, new SecureRandom());
            X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sc, verifier);

            // Only https uses this socket factory. Other schemes keep the Apache client defaults.
            CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(socketFactory).build();

            return new ResteasyClientBuilderImpl()
                    .httpEngine(new ApacheHttpClient43Engine(httpClient))
                    .register(new ResteasyJackson2Provider())
                    .build();
        } catch (Exception e) {
            // Checked errors from building the TLS context are rethrown unchecked, so the
            // constructor fails without declaring them.
            throw new RuntimeException(e);
        }
    }

    public Product[] getProducts() {
        return wooCommerceApi.getProducts();
    }
    
    public Product getProduct(int productId) {
        return wooCommerceApi.getProduct(productId);
    }
    
    public Product updateProduct(Product product) {
        return wooCommerceApi.updateProduct(product.getId(), product);
    }
    
    public Product createProduct(Product product) {
        return wooCommerceApi.createProduct(product);
    }
    
    public Order[] getOrders(String orderBy, String order, String[] status) {
        // Status values are joined with commas, e.g. {"processing", "on-hold"} becomes
        // "processing,on-hold"; a null array throws before any request is sent.
        return wooCommerceApi.getOrders(orderBy, order, String.join(",", status));
    }
    
    public Order[] getAllOrders() {
        return wooCommerceApi.getOrders("id", "asc", "all");
    }
    
    public Order[] getOpenOrders() {
        return wooCommerceApi.getOrders("id", "asc", "processing,on-hold");
    }

    public Order updateOrder(Order order) {
        // The path id comes from order.getId(); Order has no id setter, so only an order decoded
        // from the API carries a nonzero id.
        return wooCommerceApi.updateOrder(order.getId(), order);
    }   
}
