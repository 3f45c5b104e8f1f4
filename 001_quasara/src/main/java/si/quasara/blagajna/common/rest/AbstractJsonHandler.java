/*
 * Serves HTTP responses as JSON. The send method serializes the response object, applying the
 * subclass's date format when one is given, then writes it with status 200 through the inherited
 * sendResponse and closes the exchange.
 */
package si.quasara.blagajna.common.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

import si.quasara.blagajna.proxy.AbstractHandler;
import si.quasara.blagajna.user.data.JsonSerDeserializer;

public abstract class AbstractJsonHandler<RESPONSE> extends AbstractHandler {

    @Override
    protected String getContentType() {
        return "application/json";
    }

    /**
     * The exchange is closed here, so this call must be the last use of it.
     */
    protected void send(HttpExchange httpExchange, RESPONSE object) throws IOException {
        final JsonSerDeserializer<RESPONSE> serDeser = new JsonSerDeserializer<>();
        final SimpleDateFormat dateFormat = getDateFormat();
        if (dateFormat != null) {
            serDeser.setDateFormat(dateFormat);
        }
        final String responseJson = serDeser.toJson(object);
        sendResponse(httpExchange, HttpURLConnection.HTTP_OK, responseJson);
        httpExchange.close();
    }

    /**
     * Returning null leaves the serializer's own date format in place.
     */
    protected abstract SimpleDateFormat getDateFormat();
}
