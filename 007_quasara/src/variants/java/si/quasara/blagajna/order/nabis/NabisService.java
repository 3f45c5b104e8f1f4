/*
 * Fetches document lists from the Nabis REST service over HTTPS and maps the JSON response to
 * document objects. The constructor prepares one HTTP client with an SSL socket factory registered
 * for https on port 443, and getDocuments reuses that client for every call. A call sends the
 * filter's date range as query parameters and its client identifiers as headers. All checked
 * failures, whether in setup, URI building, transport or a non-200 status, surface as
 * NabisServiceException.
 */
package si.quasara.blagajna.order.nabis;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class NabisService {

    private static Logger LOG = Logger.getLogger(NabisService.class);

    private static final String DEV_URL = "https://test.nabis.si/test/rest/json/documents/v1/getDocuments";
    private static final String PRODUCTION_URL = "https://prihrani.nabis.si/rest/json/documents/v1/getDocuments";

    /**
     * Requests always go to the production endpoint; the test endpoint constant is defined but not
     * selected.
     */
    private static final String URL = PRODUCTION_URL;
    private static final String PROTOCOL = "https";
    private static final int PORT = 443;

    private DefaultHttpClient client;

    public NabisService() throws NabisServiceException {
        try {
            client = new DefaultHttpClient();

            SSLContext sc = SSLContext.getInstance("SSL");
            // Default trust managers: the server certificate is validated against the trusted CAs
            sc.init(null, null, new SecureRandom());

            // The browser-compatible verifier checks that the certificate host name matches the
            // requested host.
            X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SSLSocketFactory socketFactory = new SSLSocketFactory(sc, verifier);
            Scheme sch = new Scheme(PROTOCOL, PORT, socketFactory);
            // Registering the scheme replaces the client's default https handling with this socket
            // factory for port 443.
            client.getConnectionManager().getSchemeRegistry().register(sch);
        } catch (NoSuchAlgorithmException e) {
            throw new NabisServiceException(e);
        } catch (KeyManagementException e) {
            throw new NabisServiceException(e);
        }
    }

    public List<NabisDocument> getDocuments(NabisFilter filter) throws NabisServiceException {
        try {
            HttpGet httpGet = new HttpGet(URL);

            URIBuilder uriBuilder = new URIBuilder(httpGet.getURI());
            // Dates are sent as epoch milliseconds, e.g. a Date at 1970-01-01T00:00:01Z is sent as
            // 1000; both dates must be non-null or this line throws.
            uriBuilder.addParameter("fromDate", "" + filter.getFromDate().getTime());
            uriBuilder.addParameter("toDate", "" + filter.getToDate().getTime());

            httpGet.setURI(uriBuilder.build());
            httpGet.setHeader("Client-Id", filter.getClientId());
            httpGet.setHeader("Client-Supplier-Id", filter.getClientSupplierId());

            HttpResponse httpResponse = client.execute(httpGet);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                LOG.warn("Nabis server responded with error " + statusCode);
                // Consuming the entity before throwing releases the connection back to the
                // client's connection manager.
                EntityUtils.consume(httpResponse.getEntity());
                throw new NabisServiceException(new HttpResponseException(statusCode, "Server error"));
            }

            InputStream in = httpResponse.getEntity().getContent();
            ObjectMapper mapper = new ObjectMapper();
            // The body must be a JSON array; Jackson maps each element to a NabisDocument, and
            // malformed JSON surfaces as an IOException wrapped below.
            return mapper.readValue(in, new TypeReference<List<NabisDocument>>() {});
        } catch (URISyntaxException e) {
            throw new NabisServiceException(e);
        } catch (ClientProtocolException e) {
            throw new NabisServiceException(e);
        } catch (IOException e) {
            throw new NabisServiceException(e);
        }
    }

}
