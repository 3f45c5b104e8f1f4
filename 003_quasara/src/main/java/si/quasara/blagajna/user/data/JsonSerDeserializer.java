/*
 * Thin wrapper over one Jackson ObjectMapper bound to type T. toJson writes a value as a JSON
 * string, and the two fromJson overloads read a string or a stream into the given class.
 * setDateFormat changes how this shared mapper handles dates, so call it before converting values
 * that hold dates.
 */
package si.quasara.blagajna.user.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

public class JsonSerDeserializer<T> {

    private ObjectMapper mapper = new ObjectMapper();

    public JsonSerDeserializer() {
        mapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
        mapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.mapper.setDateFormat(dateFormat);
    }

    public String toJson(T data)
            throws JsonProcessingException {
        return mapper.writeValueAsString(data);
    }

    public T fromJson(String jsonData, Class<T> clazz)
            throws IOException {
        return mapper.readValue(jsonData, clazz);
    }

    public T fromJson(InputStream jsonData, Class<T> clazz)
            throws IOException {
        return mapper.readValue(jsonData, clazz);
    }

}
