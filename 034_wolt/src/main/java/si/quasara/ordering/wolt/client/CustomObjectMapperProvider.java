/*
 * Supplies one shared Jackson mapper to the RESTEasy client for every type it asks about, so all
 * requests and responses go through the same settings.
 */
package si.quasara.ordering.wolt.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class CustomObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper objectMapper;

    public CustomObjectMapperProvider() {
        objectMapper = new ObjectMapper();
        objectMapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
        objectMapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
        // Enum values the mapper does not know are read as the enum's default constant, instead of
        // failing the whole response.
        objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return objectMapper;
    }

}
