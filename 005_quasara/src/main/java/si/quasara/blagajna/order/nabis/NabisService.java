/*
 * Fetches document lists from the Nabis REST endpoint over HTTPS and maps the JSON reply to
 * NabisDocument objects with Jackson. The constructor builds one DefaultHttpClient and registers
 * an SSL socket factory for https on port 443. Every later getDocuments call on the same instance
 * reuses that client. getDocuments sends the filter's date range as millisecond query parameters
 * and the two ids as headers. It turns a non-200 status, a bad URI, a protocol error or an I/O
 * failure into a NabisServiceException.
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
import org.apache.http.HttpStatus;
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
	private static final String PRODUCTION_URL = "https://nabis.si/narocila/rest/json/documents/v1/getDocuments";

	/**
	 * Requests always go to PRODUCTION_URL, so choosing another endpoint means changing this
	 * constant.
	 */
	private static final String URL = PRODUCTION_URL;
	private static final String PROTOCOL = "https";
	private static final int PORT = 443;

	private DefaultHttpClient client;

	public NabisService() throws NabisServiceException {
		try {
			client = new DefaultHttpClient();
			SSLContext sc;
			sc = SSLContext.getInstance("SSL");
			// default trust managers: server certificates are validated
			sc.init(null, null, new SecureRandom());
			// The browser-compatible verifier checks the certificate's host name and accepts
			// wildcard names.
			X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			SSLSocketFactory socketFactory = new SSLSocketFactory(sc, verifier);
			Scheme sch = new Scheme(PROTOCOL, PORT, socketFactory);
			// Registering under the https scheme makes this factory handle every https request
			// this client sends.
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
			// Dates are sent as epoch milliseconds. For example, a Date at the epoch is sent as
			// "0", and one second later as "1000".
			uriBuilder.addParameter("fromDate", filter.getFromDate().getTime() + "");
			uriBuilder.addParameter("toDate", filter.getToDate().getTime() + "");
			httpGet.setURI(uriBuilder.build());
			httpGet.setHeader("Client-Id", filter.getClientId());
			httpGet.setHeader("Client-Supplier-Id", filter.getClientSupplierId());

			HttpResponse httpResponse = client.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				LOG.warn("Nabis server responded with error " + statusCode);
				// The error body is consumed so the client's connection is released and can serve
				// the next request before the exception is thrown.
				EntityUtils.consume(httpResponse.getEntity());
				throw new NabisServiceException(new HttpResponseException(statusCode, "Server error"));
			}

			// The stream is closed in the finally block even when Jackson fails to parse. This
			// also releases the connection.
			InputStream in = httpResponse.getEntity().getContent();
			ObjectMapper mapper = new ObjectMapper();
			List<NabisDocument> documentsList;
			try {
				// The anonymous TypeReference keeps the generic element type, so list entries
				// become NabisDocument objects and not maps.
				documentsList = mapper.readValue(in, new TypeReference<List<NabisDocument>>() {});
			} finally {
				in.close();
			}

			return documentsList;

		} catch (URISyntaxException e) {
			throw new NabisServiceException(e);
		} catch (ClientProtocolException e) {
			throw new NabisServiceException(e);
		} catch (IOException e) {
			throw new NabisServiceException(e);
		}
	}
}
