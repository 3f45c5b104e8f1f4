package si.quasara.slorder.client.ecr.notifications;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.IOException;

import si.quasara.slorder.ecr.notifications.OrderEvent;

/**
 * Lazily created shared instance holding one Jackson mapper for OrderEvent payloads.
 */
public class OrderEventDeserializer {

    private static OrderEventDeserializer instance;

    private final ObjectMapper mapper = new ObjectMapper();

    public static OrderEventDeserializer getInstance() {
        if (instance == null) {
            instance = new OrderEventDeserializer();
        }

        return instance;
    }

    private OrderEventDeserializer() {
        final AnnotationIntrospector jacksonIntrospector = new JacksonAnnotationIntrospector();
        mapper.getDeserializationConfig().with(jacksonIntrospector);
        mapper.getSerializationConfig().with(jacksonIntrospector);
    }

    /**
     * Malformed JSON throws JsonParseException, and content that does not fit OrderEvent throws
     * JsonMappingException. The consumer treats both as unrecoverable.
     */
    public OrderEvent deserialize(byte[] data) throws IOException {
        return mapper.readValue(data, OrderEvent.class);
    }
}
