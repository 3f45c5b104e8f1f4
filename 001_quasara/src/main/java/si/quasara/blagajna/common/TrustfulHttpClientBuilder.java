/*
 * Assembles an Apache HttpClient that routes connections through a single-connection manager with
 * explicit http and https socket factories, optionally adding credentials. The constructor does
 * the SSL and connection setup, setCredentials may then be chained, and build produces the client;
 * clients from repeated build calls share the same connection manager.
 */
package si.quasara.blagajna.common;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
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
        // The default SSL context uses the JVM's standard trust store and protocol settings.
        SSLContext sslContext = SSLContexts.createDefault();

        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);

        // Maps URI schemes to socket factories so the connection manager can open both plain and
        // TLS connections.
        Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("https", socketFactory)
                        .register("http", new PlainConnectionSocketFactory())
                        .build();

        // BasicHttpClientConnectionManager holds one connection at a time, so a built client must
        // serve its requests one after another.
        BasicHttpClientConnectionManager cm = new BasicHttpClientConnectionManager(socketFactoryRegistry);
        httpClientBuilder = HttpClients.custom()
                .setConnectionManager(cm)
                .setSSLSocketFactory(socketFactory);
    }

    public TrustfulHttpClientBuilder setCredentials(Credentials credentials) {
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to every host, port and realm the client
        // contacts.
        credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        return this;
    }

    public CloseableHttpClient build() {
        return httpClientBuilder.build();
    }
}
