/*
 * Imports workers from an XML body sent with POST or PUT; other methods get 405. Jackson's
 * XmlMapper reads the body into Consumers, ConsumerImporter imports them, and the returned count
 * is logged. An IOException gives 400, any other Throwable gives 500, and success gives 200, all
 * with plain-text messages. There is no CORS or authentication wrapper.
 */
package si.quasara.blagajna.mealregistration.service.api.handlers;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

import si.quasara.blagajna.proxy.AbstractHandler;
import si.quasara.blagajna.mealregistration.service.api.ConsumerImporter;
import si.quasara.blagajna.mealregistration.service.api.MealRegistrationApiService;
import si.quasara.blagajna.mealregistration.service.api.dto.Consumers;

public class UpdateConsumersHandler extends AbstractHandler {

    private final Logger LOG = Logger.getLogger(MealRegistrationApiService.class);

    @Override
    public synchronized void handle(HttpExchange httpExchange) throws IOException {
        if(!httpExchange.getRequestMethod().equalsIgnoreCase("POST") && !httpExchange.getRequestMethod().equalsIgnoreCase("PUT")) {
            LOG.error("UpdateConsumersHandler error: unsupported method " + httpExchange.getRequestMethod());
            sendResponse(httpExchange, HttpURLConnection.HTTP_BAD_METHOD, "Uvoz ni uspel.");
            return;
        }
        try {
            Log.info("Uvoz delavcev zagnan z metodo " + httpExchange.getRequestMethod());
            if(httpExchange.getRequestMethod().equalsIgnoreCase("POST") || httpExchange.getRequestMethod().equalsIgnoreCase("PUT")) {
                XmlMapper xmlMapper = new XmlMapper();
                ConsumerImporter consumerImporter = new ConsumerImporter();
                int numberOfImportedWorkers = consumerImporter.importWorkers(
                        xmlMapper.readValue(new InputStreamReader(httpExchange.getRequestBody(), StandardCharsets.UTF_8),
                                Consumers.class));
                Log.info("Uvoženo je bilo " + numberOfImportedWorkers + " delavcev.");
            }
        } catch (IOException e) {
            // Jackson's parse errors are subclasses of IOException, so malformed XML and body read
            // failures both end up here as 400.
            LOG.error("UpdateConsumersHandler error", e);
            sendResponse(httpExchange, HttpURLConnection.HTTP_BAD_REQUEST, "Uvoz ni uspel.");
            return;
        }
        catch (Throwable e) {
            // Catches everything else, including Errors, so the client always gets a 500 response.
            LOG.error("UpdateConsumersHandler error", e);
            sendResponse(httpExchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "Uvoz ni uspel.");
            return;
        }
        // Reached only when no exception was thrown, because each catch branch returns early.
        Log.info("Uvoz delavcev uspešno končan.");
        sendResponse(httpExchange, HttpURLConnection.HTTP_OK, "Uvoz uspešno končan.");
    }

    @Override
    protected String getContentType() {
        return "text/plain";
    }
}
