/*
 * Sends requests to the Opal web service and maps the answers back. Each public method fixes a
 * path and a response type and hands off to post. post writes the body with Jackson, adds the
 * basic authorization header built once in the constructor, and reads the reply. Statuses of 300
 * and above, and any IOException, become the unchecked OpalServiceException. Catalog, partner and
 * BK calls return arrays of results; the invoice calls return raw text.
 */
package si.quasara.opal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import si.quasara.opal.dto.CatalogFilter;
import si.quasara.opal.dto.CatalogIdent;
import si.quasara.opal.dto.CatalogPartner;
import si.quasara.opal.dto.DocumentBKRequest;
import si.quasara.opal.dto.DocumentBKResponseResult;
import si.quasara.opal.dto.DocumentFARequest;
import si.quasara.opal.dto.PartnerRequest;
import si.quasara.opal.dto.PartnerResponseResult;

/**
 * Client of the Opal ERP web service. Every call is a JSON POST with basic authentication to a
 * path under the service's host name; an HTTP error status throws OpalServiceException.
 */
public class OpalClient {

    private final String baseUrl;
    private final String authorization;
    /**
     * Ignoring unknown properties means extra fields in answers don't break parsing. One
     * configured mapper is shared by all calls.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * A host name without a scheme is reached over https.
     */
    public OpalClient(String hostname, String username, String password) {
        String url = hostname.contains("://") ? hostname : "https://" + hostname;
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        // Credentials are fixed for the life of the client, so the header value is computed once.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public CatalogIdent[] getIdentCatalog(List<CatalogFilter> filters) {
        return post("/catalog/idents", filters, CatalogIdent[].class);
    }

    public CatalogPartner[] getPartnerCatalog(List<CatalogFilter> filters) {
        return post("/catalog/partners", filters, CatalogPartner[].class);
    }

    public PartnerResponseResult[] sendPartners(PartnerRequest request) {
        return post("/partners", request, PartnerResponseResult[].class);
    }

    public DocumentBKResponseResult[] sendInternalDeliveryNotes(DocumentBKRequest request) {
        return post("/documents/bk", request, DocumentBKResponseResult[].class);
    }

    /**
     * Returns the service's answer as text.
     */
    public String sendIssuedInvoices(DocumentFARequest request) {
        return post("/documents/fa/issued", request, String.class);
    }

    public String sendReceivedInvoices(DocumentFARequest request) {
        return post("/documents/fa/received", request, String.class);
    }

    private <T> T post(String path, Object body, Class<T> responseClass) {
        try {
            // Opens a new connection for each call, with the JDK's default timeouts.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                // The body must be written before getResponseCode, which sends the request and
                // waits for the answer.
                objectMapper.writeValue(out, body);
            }
            int status = connection.getResponseCode();
            if (status >= 300) {
                // The error body, or "" when the server sent none, goes into the message.
                throw new OpalServiceException("Opal service returned HTTP " + status + ": " + read(connection.getErrorStream()));
            }
            String response = read(connection.getInputStream());
            // For String.class the text is returned unparsed. Any other type is parsed from it,
            // and a parse failure is a JsonProcessingException, which is an IOException caught
            // below.
            return responseClass == String.class ? responseClass.cast(response) : objectMapper.readValue(response, responseClass);
        } catch (IOException e) {
            // Also catches failures in writing the body and parsing the answer. The unchecked
            // OpalServiceException thrown for an error status passes through unchanged.
            throw new OpalServiceException("Cannot reach Opal service at " + baseUrl + path + ": " + e.getMessage(), e);
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream returns null when there is no error body.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decodes as UTF-8, whatever charset the answer declares.
            return out.toString("UTF-8");
        }
    }
}
