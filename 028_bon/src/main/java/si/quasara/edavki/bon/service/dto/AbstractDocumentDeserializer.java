/*
 * Turns a JSON field that holds base64 text back into a JAXB-bound object. Jackson decodes the
 * text with its default base64 variant. An XmlUnmarshaller built for the type that the subclass
 * returns from getClazz then parses the resulting bytes as XML.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import si.quasara.edavki.bon.utils.XmlUnmarshaller;

public abstract class AbstractDocumentDeserializer<DATA> extends JsonDeserializer<DATA> {

    @Override
    public DATA deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // A fresh unmarshaller is built on each call, so no state is shared between
        // deserializations.
        XmlUnmarshaller<DATA> unmarshaller = new XmlUnmarshaller<>(getClazz());
        byte[] binaryValue = p.getBinaryValue(Base64Variants.getDefaultVariant());
        return unmarshaller.unmarshal(binaryValue);
    }

    /**
     * Subclasses name the target class here; it must match DATA, or the unmarshalled object will
     * not fit the declared return type.
     */
    abstract Class getClazz();
}
