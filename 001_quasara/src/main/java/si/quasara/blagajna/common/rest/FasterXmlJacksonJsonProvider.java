package si.quasara.blagajna.common.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes({"application/*+json", "text/json"})
@Produces({"application/*+json", "text/json"})
public class FasterXmlJacksonJsonProvider extends JacksonJsonProvider {

    public FasterXmlJacksonJsonProvider(Set<SerializationFeature> serializationFeatures) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.getDeserializationConfig().with(new JacksonAnnotationIntrospector());
        mapper.getSerializationConfig().with(new JacksonAnnotationIntrospector());
        // An unrecognized enum name maps to the constant annotated as the default with
        // @JsonEnumDefaultValue, if the enum has one.
        mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);
        // An empty set, as passed by the client builder, keeps Jackson's default serialization
        // settings.
        for(SerializationFeature feature : serializationFeatures) {
            mapper.enable(feature);
        }
        this.setMapper(mapper);
    }

}
