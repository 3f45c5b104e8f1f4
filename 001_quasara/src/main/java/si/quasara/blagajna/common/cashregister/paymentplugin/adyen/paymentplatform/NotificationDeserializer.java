package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.IOException;

import si.quasara.payment.platform.ecr.dto.v1.notification.FundTransferStatusUpdate;

public class NotificationDeserializer {

	private static NotificationDeserializer instance;

	private final ObjectMapper mapper = new ObjectMapper();

	private NotificationDeserializer() {
		mapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
		mapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
	}

	/**
	 * Created on first use; later calls return the same instance and its mapper.
	 */
	public static NotificationDeserializer getInstance() {
		if (instance == null) {
			instance = new NotificationDeserializer();
		}
		return instance;
	}

	/**
	 * Malformed JSON raises JsonParseException, and JSON that does not fit the DTO raises
	 * JsonMappingException. The consumer dead-letters both.
	 */
	public FundTransferStatusUpdate deserialize(byte[] data) throws IOException {
		return mapper.readValue(data, FundTransferStatusUpdate.class);
	}
}
