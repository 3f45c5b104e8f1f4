package si.quasara.blagajna.common.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
}
