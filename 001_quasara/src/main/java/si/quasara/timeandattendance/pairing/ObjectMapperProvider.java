/*
 * Builds one shared XmlMapper lazily on the first synchronized getInstance call and hands that
 * same mapper to every later caller.
 */
package si.quasara.timeandattendance.pairing;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * The mapper that reads and writes the time-and-attendance service's XML bodies.
 */
public class ObjectMapperProvider {

    private static ObjectMapperProvider instance;

    private final ObjectMapper mapper;

    private ObjectMapperProvider() {
        mapper = new XmlMapper();
        // Unknown elements are skipped instead of failing the read, so extra fields in a response
        // do not break deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static synchronized ObjectMapperProvider getInstance() {
        if (instance == null) {
            instance = new ObjectMapperProvider();
        }
        return instance;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }
}
