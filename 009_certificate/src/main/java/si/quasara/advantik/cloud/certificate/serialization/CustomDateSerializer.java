/*
 * Jackson calls serialize for each Date it writes. The serializer formats the Date through one
 * shared pattern and writes the result as a JSON string, for example "31.12.2030 23:59:59.000", in
 * the JVM's default time zone.
 */
package si.quasara.advantik.cloud.certificate.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a date as text in the pattern that CustomDateDeserializer reads.
 */
public class CustomDateSerializer extends JsonSerializer<Date> {
	private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

	@Override
	public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		String text;
		// SimpleDateFormat keeps mutable state and is not thread-safe. Every caller shares this
		// one static instance, so the lock keeps concurrent serializations from corrupting each
		// other's output.
		synchronized (format) {
			text = format.format(date);
		}
		jsonGenerator.writeString(text);
	}
}
