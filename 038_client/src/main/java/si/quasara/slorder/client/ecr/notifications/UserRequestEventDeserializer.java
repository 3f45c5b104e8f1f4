package si.quasara.slorder.client.ecr.notifications;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.IOException;

import si.quasara.slorder.ecr.notifications.UserRequest;

/**
 * Lazily created shared instance holding one Jackson mapper for UserRequest payloads. It is built
 * the same way as OrderEventDeserializer.
 */
public class UserRequestEventDeserializer {

    private static UserRequestEventDeserializer instance;

    private final ObjectMapper mapper = new ObjectMapper();

    public static UserRequestEventDeserializer getInstance() {
        if (instance == null) {
            instance = new UserRequestEventDeserializer();
        }

        return instance;
    }

    private UserRequestEventDeserializer() {
        final AnnotationIntrospector jacksonIntrospector = new JacksonAnnotationIntrospector();
        mapper.getDeserializationConfig().with(jacksonIntrospector);
        mapper.getSerializationConfig().with(jacksonIntrospector);
    }

    /**
     * Malformed JSON throws JsonParseException, and content that does not fit UserRequest throws
     * JsonMappingException.
     */
    public UserRequest deserialize(byte[] data) throws IOException {
        return mapper.readValue(data, UserRequest.class);
    }
}
