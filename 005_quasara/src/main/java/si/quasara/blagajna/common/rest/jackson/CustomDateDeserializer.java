/*
 * Jackson deserializer that reads a JSON node's text into a Date using the formatter returned by
 * getFormat, so subclasses change only the pattern. A parse failure is rethrown as an unchecked
 * RuntimeException.
 */
package si.quasara.blagajna.common.rest.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomDateDeserializer extends JsonDeserializer<Date>{
    private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);
        try {
            SimpleDateFormat dateFormat = getFormat();
            // SimpleDateFormat is not thread-safe and this instance is static and shared, so
            // parsing is synchronized on the formatter itself.
            synchronized (dateFormat) {
                return dateFormat.parse(node.asText());
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Package-private hook that subclasses override to supply another shared formatter; the
     * default pattern is day.month.year hour:minute:second.millis.
     */
    SimpleDateFormat getFormat() {
        return format;
    }
}
