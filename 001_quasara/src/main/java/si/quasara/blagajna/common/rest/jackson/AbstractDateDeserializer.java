package si.quasara.blagajna.common.rest.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a date from JSON text in the format that the subclass gives. Empty text gives null.
 */
public abstract class AbstractDateDeserializer extends JsonDeserializer<Date> {

    protected abstract SimpleDateFormat getFormat();

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
        String text = jsonParser.getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = getFormat();
        // The subclasses share one format object, which is not thread-safe.
        synchronized (format) {
            try {
                return format.parse(text);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
