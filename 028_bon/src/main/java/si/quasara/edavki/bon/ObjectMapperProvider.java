/*
 * Builds a new Jackson ObjectMapper on every call, with the requested serialization features
 * enabled on top of the defaults, so callers never share one mapper instance.
 */
package si.quasara.edavki.bon;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.util.Collections;
import java.util.Set;

public class ObjectMapperProvider {

    public static ObjectMapper getMapper() {
        // Passes an empty set, which leaves the mapper with Jackson's default serialization
        // features only.
        return getMapper(Collections.emptySet());
    }

    public static ObjectMapper getMapper(Set<SerializationFeature> serializationFeatures) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
        mapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
        // Each feature in the set is enabled in turn. An empty set skips the loop.
        for (SerializationFeature serializationFeature : serializationFeatures) {
            mapper.enable(serializationFeature);
        }

        return mapper;
    }
}
