package si.quasara.edavki.bon;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

/**
 * JSON provider of the service client, on the mapper of ObjectMapperProvider with the given
 * features enabled.
 */
@Provider
@Consumes({"application/*+json", "text/json"})
@Produces({"application/*+json", "text/json"})
public class FasterXmlJacksonJsonProvider extends JacksonJsonProvider {

    public FasterXmlJacksonJsonProvider(Set<SerializationFeature> serializationFeatures) {
        this.setMapper(ObjectMapperProvider.getMapper(serializationFeatures));
    }
}
