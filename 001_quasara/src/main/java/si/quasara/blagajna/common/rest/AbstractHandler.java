package si.quasara.blagajna.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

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

/**
 * Base of the handlers of the program's small HTTP services. The answer is sent as UTF-8 text of
 * the handler's content type.
 */
public abstract class AbstractHandler implements HttpHandler {

    protected abstract String getContentType();

    protected void sendResponse(HttpExchange httpExchange, int statusCode, String response) throws IOException {
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        httpExchange.getResponseHeaders().set("Content-Type", getContentType() + "; charset=UTF-8");
        httpExchange.sendResponseHeaders(statusCode, bytes.length);
        OutputStream body = httpExchange.getResponseBody();
        try {
            body.write(bytes);
        } finally {
            body.close();
        }
    }

    /**
     * The URL-decoded values of the request's query, by name; a name without "=" has an empty
     * value.
     */
    protected static Map<String, List<String>> splitQuery(URI uri) throws UnsupportedEncodingException {
        final Map<String, List<String>> values = new LinkedHashMap<>();
        final String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            final int index = pair.indexOf('=');
            final String key = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
            final String value = index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8");
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return values;
    }
}
