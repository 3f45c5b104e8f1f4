/*
 * Turns a JSON value into a Date with the pattern day.month.year
 * hours:minutes:seconds.milliseconds, for the annotated date fields of the metadata type.
 */
package si.quasara.advantik.cloud.certificate.serialization;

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

public class CustomDateDeserializer extends JsonDeserializer<Date> {
	/**
	 * One instance is shared by every call, so parsing locks on it.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

	@Override
	public Date deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException,
			JsonProcessingException {

		ObjectCodec objectCodec = jsonParser.getCodec();
		// Reading a tree and taking its text accepts any node type, but only text in the exact
		// pattern parses.
		JsonNode jsonNode = objectCodec.readTree(jsonParser);
		try {
			synchronized (format) {
				return format.parse(jsonNode.asText());
			}
		} catch (ParseException e) {
			// Parse failures escape as a plain RuntimeException wrapping the ParseException, not
			// as a Jackson exception.
			throw new RuntimeException(e);
		}
	}
}
