/*
 * Generic wrapper around one Jackson ObjectMapper with default settings. It turns a value into a
 * JSON string and reads JSON from a string or a stream back into the requested class.
 */
package si.quasara.blagajna.user.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class JsonSerDeserializer<T> {

    /**
     * Created once per wrapper and reused for every call.
     */
    private ObjectMapper mapper;


    public JsonSerDeserializer() {
        mapper = new ObjectMapper();
    }


    public String toJson(T data) throws JsonProcessingException {
        return mapper.writeValueAsString(data);
    }

    /**
     * Jackson reports malformed JSON or a type mismatch as an IOException subclass, which
     * propagates to the caller.
     */
    public T fromJson(String jsonData, Class<T> clazz) throws IOException {
        return mapper.readValue(jsonData, clazz);
    }

    public T fromJson(InputStream jsonData, Class<T> clazz) throws IOException {
        return mapper.readValue(jsonData, clazz);
    }
}
