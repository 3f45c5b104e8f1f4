package si.quasara.blagajna.mealregistration.service.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Lets browser pages from other origins call the API: adds the CORS headers to every answer and
 * answers a preflight OPTIONS request itself. Any other request goes on to corsHandled.
 */
public abstract class CorsWrapper {

    public void handleCors(HttpExchange httpExchange) throws IOException {
        Headers headers = httpExchange.getResponseHeaders();
        headers.add("Access-Control-Allow-Origin", "*");
        if (httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
            headers.add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            headers.add("Access-Control-Allow-Headers", "Content-Type, Authorization");
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_NO_CONTENT, -1);
            httpExchange.close();
            return;
        }
        corsHandled();
    }

    protected abstract void corsHandled() throws IOException;
}
