/*
 * Prepares an Apache HttpClient for HTTPS using the platform's default SSL context and standard
 * hostname verification, with plain HTTP also registered. A caller may add credentials through
 * setCredentials before calling build, which returns the configured client.
 */
package si.quasara.bizbox.estoritve;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public class TrustfulHttpClientBuilder {
    private HttpClientBuilder httpClientBuilder;

    public TrustfulHttpClientBuilder() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // With the default context, server certificates are checked against the JVM's default
        // trust store, and no custom trust material is loaded.
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory socketFactory =
                new SSLConnectionSocketFactory(
                        sslContext,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", socketFactory)
                .register("http", new PlainConnectionSocketFactory())
                .build();

        // A basic connection manager holds a single connection, so a client from this builder
        // handles one request at a time. Clients built twice from one builder share it.
        BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        httpClientBuilder = HttpClients.custom().setConnectionManager(cm).setSSLSocketFactory(socketFactory);
    }

    public TrustfulHttpClientBuilder setCredentials(Credentials credentials) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to every host and realm that challenges the
        // client.
        credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        return this;
    }

    /**
     * Later setCredentials calls do not affect clients that were already built.
     */
    public CloseableHttpClient build() {
        return httpClientBuilder.build();
    }
}
