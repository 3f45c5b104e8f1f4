/*
 * Builds one Apache HttpClient around a registry with a single scheme and posts SOAP request
 * bodies through it. The constructor picks the scheme: an SSL key forces https on the configured
 * port, using the key's own socket factory. Without a key, the protocol enum chooses between http
 * and https, and the given factory serves that scheme. Each post reads the SOAP version from the
 * same constants and releases its connection in finally.
 */
package si.quasara.soap;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.xml.soap.SOAPException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;

import si.quasara.ssl.SslKey;

/**
 * Posts SOAP envelopes over HTTP. The socket factory serves the service's scheme on the port the
 * constants give. With an SSL key the client authenticates itself with that key over HTTPS.
 */
@SuppressWarnings("deprecation")
public class SoapHttpClient {

    private final ServiceConstantsProvider constants;
    private final DefaultHttpClient httpClient;

    public SoapHttpClient(SchemeSocketFactory socketFactory, ServiceConstantsProvider constants, SslKey sslKey) {
        this.constants = constants;
        SchemeRegistry registry = new SchemeRegistry();
        // With a key, getProtocol is not consulted and the socketFactory argument goes unused.
        if (sslKey != null) {
            SSLContext sslContext = sslKey.createSslContext();
            registry.register(new Scheme("https", constants.getPort(), new SSLSocketFactory(sslContext)));
        } else {
            // With protocol HTTPS and no key, the caller's factory is registered under https, so
            // any TLS then comes from that factory.
            String scheme = constants.getProtocol() == HttpProtocol.HTTPS ? "https" : "http";
            registry.register(new Scheme(scheme, constants.getPort(), socketFactory));
        }
        this.httpClient = new DefaultHttpClient(new BasicClientConnectionManager(registry));
    }

    /**
     * Returns the response body. A status other than 2xx is thrown as SOAPException with the body
     * (the fault) as its message.
     */
    public String post(String uri, String envelope, String soapAction) throws IOException, SOAPException {
        HttpPost post = new HttpPost(uri);
        SoapProtocol soapProtocol = constants.getSoapProtocol();
        // SOAP 1.2 carries the action inside the content type, as in application/soap+xml;
        // charset=utf-8; action="urn:x". SOAP 1.1 sends it in a separate quoted SOAPAction header.
        if (soapProtocol == SoapProtocol.SOAP_1_2) {
            post.setHeader("Content-Type", soapProtocol.getContentType() + "; action=\"" + soapAction + "\"");
        } else {
            post.setHeader("Content-Type", soapProtocol.getContentType());
            post.setHeader("SOAPAction", "\"" + soapAction + "\"");
        }
        post.setEntity(new StringEntity(envelope, "UTF-8"));
        try {
            HttpResponse response = httpClient.execute(post);
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked, so the fault text goes into the
            // exception. A 500 answer becomes "HTTP 500: " followed by the fault XML.
            if (status < 200 || status >= 300) {
                throw new SOAPException("HTTP " + status + ": " + body);
            }
            return body;
        } finally {
            // Frees the connection whether the call returns or throws, so the next post can use
            // it.
            post.releaseConnection();
        }
    }
}
