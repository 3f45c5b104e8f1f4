/*
 * Writes a MyDate as its wrapped Date, so the output follows the mapper's Date settings and
 * matches what MyDateDeserializer reads back.
 */
package si.quasara.advantik.cloud.certificate.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import si.quasara.advantik.cloud.certificate.MyDate;

public class MyDateSerializer extends JsonSerializer<MyDate> {
	@Override
	public void serialize(MyDate date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
		// Jackson writes nulls itself, so the date is non-null here; writeObject hands the Date to
		// the generator's codec.
		jsonGenerator.writeObject(date.toJavaDate());
	}
}
