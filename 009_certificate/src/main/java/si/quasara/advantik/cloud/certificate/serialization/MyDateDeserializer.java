/*
 * Reads a MyDate by letting Jackson decode the token as an ordinary Date under the mapper's own
 * Date settings, then wrapping it.
 */
package si.quasara.advantik.cloud.certificate.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

import si.quasara.advantik.cloud.certificate.MyDate;

public class MyDateDeserializer extends JsonDeserializer<MyDate> {
	@Override
	public MyDate deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException {
		Date javaDate = jsonParser.readValueAs(Date.class);
		// A null Date is returned as null rather than wrapped, so MyDate never holds null from
		// this path.
		return javaDate == null ? null : new MyDate(javaDate);
	}
}
