/*
 * Liveness endpoint: after CORS handling it answers 200 with the plain text "Pong", with no
 * authentication or database access.
 */
package si.quasara.blagajna.mealregistration.service.api.handlers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import si.quasara.blagajna.proxy.AbstractHandler;
import si.quasara.blagajna.mealregistration.service.api.CorsWrapper;

public class PingHandler extends AbstractHandler {

    @Override
    protected String getContentType() {
        // Content type the base class sets for the plain-text response.
        return "text/plain";
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        new CorsWrapper() {
            @Override
            protected void corsHandled() throws IOException {
                sendResponse(httpExchange, HttpURLConnection.HTTP_OK, "Pong");
            }
        }.handleCors(httpExchange);
    }
}
