/*
 * Base for the HTTP handlers of the proxy. Subclasses answer a request through sendResponse, which
 * writes a UTF-8 body and closes the response stream, and they read query parameters through
 * splitQuery. getContentType is the one hook that changes the answers: when it returns non-null, a
 * Content-Type header is added.
 */
package si.quasara.blagajna.proxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractHandler implements HttpHandler {

    /**
     * Every subclass logs under the ProxyIntegrationService category, not under its own class.
     */
    protected final Logger LOG = Logger.getLogger(ProxyIntegrationService.class);

    /** The content type of the answers, sent as UTF-8; null sends no content type. */
    protected String getContentType() {
        return null;
    }

    protected void sendResponse(HttpExchange httpExchange, int statusCode, String content) throws IOException {
        if (getContentType() != null) {
            httpExchange.getResponseHeaders().set("Content-Type", getContentType() + "; charset=UTF-8");
        }
        // With the JDK HttpServer, a length of 0 means the body has an unknown length and is sent
        // chunked, so the content needs no byte count in advance.
        httpExchange.sendResponseHeaders(statusCode, 0);

        OutputStream os = httpExchange.getResponseBody();
        byte[] buf = new byte[2048];
        int read = 0;

        ByteArrayInputStream is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
        // Closing the body stream finishes the response. Nothing can be written to this exchange
        // afterwards.
        os.close();
    }

    /**
     * The URL-decoded values of the request's query, by name; a name without "=" has an empty
     * value.
     */
    protected static Map<String, List<String>> splitQuery(URI uri) throws UnsupportedEncodingException {
        // LinkedHashMap keeps names in the order they first appear, and repeated names collect
        // their values in one list.
        final Map<String, List<String>> values = new LinkedHashMap<>();
        final String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return values;
        }
        // For example, "a=1&a=2&b" gives {a:[1,2], b:[""]}. Names and values are decoded
        // separately, so an encoded "=" or "&" inside a value stays part of it.
        for (String pair : query.split("&")) {
            final int index = pair.indexOf('=');
            final String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
            final String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return values;
    }
}
