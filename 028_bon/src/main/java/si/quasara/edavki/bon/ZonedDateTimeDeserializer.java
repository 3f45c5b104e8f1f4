/*
 * Custom Jackson deserializer that reads the current token's text and parses it as an ISO zoned
 * date-time into a ZonedDateTime.
 */
package si.quasara.edavki.bon;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;

public class ZonedDateTimeDeserializer extends JsonDeserializer {

    @Override
    public Object deserialize(JsonParser parser, DeserializationContext context) throws IOException, JsonProcessingException {

        String zonedDateTimeString = parser.getText();
        // Null text gives null. Text that is not a valid ISO zoned date-time makes
        // ZonedDateTime.parse throw DateTimeParseException.
        return zonedDateTimeString == null ? null : ZonedDateTime.parse(zonedDateTimeString);
    }
}
