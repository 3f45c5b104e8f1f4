package si.quasara.blagajna.common.rest.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a date as JSON text in the format that the subclass gives.
 */
public abstract class AbstractDateSerializer extends JsonSerializer<Date> {

    protected abstract SimpleDateFormat getFormat();

    @Override
    public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        SimpleDateFormat format = getFormat();
        // The subclasses share one format object, which is not thread-safe.
        synchronized (format) {
            jsonGenerator.writeString(format.format(date));
        }
    }
}
