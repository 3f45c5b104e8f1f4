/*
 * Prepares an Apache HTTP client builder with the platform's default SSL context for https, a
 * plain socket factory for http, a basic single-connection manager and fixed timeouts. Calling
 * build returns a client made from those settings.
 */
package si.quasara.ordering.wolt.client;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public class TrustfulHttpClientBuilder {

    private final HttpClientBuilder httpClientBuilder;

    /**
     * Timeouts are in milliseconds: 4 * 1000 = 4000 ms to open a connection, 8000 ms of socket
     * inactivity while reading, and 4000 ms to wait for a connection from the manager.
     */
    private static final int CONNECT_TIMEOUT_MS = 4 * 1000;
    private static final int SOCKET_TIMEOUT_MS = 8 * 1000;
    private static final int CONNECTION_REQUEST_TIMEOUT_MS = 4 * 1000;

    public TrustfulHttpClientBuilder() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);
        Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("https", socketFactory)
                        .register("http", new PlainConnectionSocketFactory()).build();
        // BasicHttpClientConnectionManager keeps a single connection, so a client built from it
        // should serve one request at a time.
        BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();

        httpClientBuilder = HttpClients.custom().setConnectionManager(cm)
                .setDefaultRequestConfig(config)
                .setSSLSocketFactory(socketFactory);
    }

    /**
     * Every call returns a new client, but all of them share this builder's one connection
     * manager.
     */
    public CloseableHttpClient build() {
        return httpClientBuilder.build();
    }

}
