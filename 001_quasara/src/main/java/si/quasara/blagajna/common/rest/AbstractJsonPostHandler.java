/*
 * Adds request parsing to the JSON handler. The getRequestBody method reads the body as UTF-8 text
 * and deserializes it into the class given at construction. Responses format dates as two-digit
 * day and month and a four-digit year, separated by dots.
 */
package si.quasara.blagajna.common.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;

import si.quasara.blagajna.user.data.JsonSerDeserializer;

public abstract class AbstractJsonPostHandler<REQUEST, RESPONSE> extends AbstractJsonHandler<RESPONSE> {

    /**
     * One instance is shared by every handler of this type through getDateFormat.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    private Class<REQUEST> requestClass;

    public AbstractJsonPostHandler(Class<REQUEST> requestClass) {
        this.requestClass = requestClass;
    }

    protected REQUEST getRequestBody(HttpExchange httpExchange) throws IOException, ParsingException {
        final InputStream requestBody = httpExchange.getRequestBody();
        final StringWriter writer = new StringWriter();
        // Read failures surface as IOException; only deserialization failures are turned into
        // ParsingException below.
        IOUtils.copy(requestBody, writer, "UTF-8");

        final String jsonData = writer.toString();
        try {
            return new JsonSerDeserializer<REQUEST>().fromJson(jsonData, requestClass);
        } catch (Exception e) {
            throw new ParsingException(e);
        }

    }

    @Override
    protected SimpleDateFormat getDateFormat() {
        return DATE_FORMAT;
    }
}
