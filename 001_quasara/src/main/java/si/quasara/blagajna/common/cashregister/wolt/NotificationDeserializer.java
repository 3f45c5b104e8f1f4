/*
 * Lazily created singleton that wraps one Jackson ObjectMapper and reads raw notification bytes
 * into a WoltNotification. Malformed or mismatched input surfaces as an IOException to the caller.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.IOException;

import si.quasara.blagajna.common.cashregister.wolt.dto.WoltNotification;

public class NotificationDeserializer
{

	private static NotificationDeserializer instance;

	private final ObjectMapper mapper = new ObjectMapper();

	private NotificationDeserializer() {
		mapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
		mapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
	}

	public static NotificationDeserializer getInstance() {
		if (instance == null) {
			instance = new NotificationDeserializer();
		}
		return instance;
	}

	public WoltNotification deserialize(byte[] data) throws IOException {
		// The whole byte array is parsed as one JSON document.
		return mapper.readValue(data, WoltNotification.class);
	}

}
