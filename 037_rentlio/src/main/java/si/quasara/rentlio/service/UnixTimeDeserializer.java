/*
 * Turns a JSON number of whole epoch seconds into a Date, for example 1600000000 into
 * 1600000000000 ms.
 */
package si.quasara.rentlio.service;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class UnixTimeDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        int unixEpoch = jsonParser.getIntValue();
        // Widening to long before multiplying matters: in int arithmetic, any value above 2147483
        // seconds would overflow.
        return new Date((long) unixEpoch * 1000);
    }
}
