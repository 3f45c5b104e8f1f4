/*
 * Reads a Document from a JSON field holding base64 text. The text is decoded to bytes, which are
 * then unmarshalled as XML into a Document.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import si.quasara.edavki.bon.service.dto.document.Document;
import si.quasara.edavki.bon.utils.XmlUnmarshaller;

public class DocumentDeserializer extends JsonDeserializer<Document> {
    @Override
    public Document deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // A new unmarshaller bound to Document is built per call, so repeated reads share no
        // state.
        XmlUnmarshaller<Document> unmarshaller = new XmlUnmarshaller<>(Document.class);
        // This fails if the token is not valid base64 in Jackson's default variant.
        byte[] binaryValue = p.getBinaryValue(Base64Variants.getDefaultVariant());
        return unmarshaller.unmarshal(binaryValue);
    }
}
