/*
 * Writes a document into JSON as base64 text. XmlMarshaller renders it as an XML string, which is
 * encoded to UTF-8 bytes; writeBinary then base64-encodes those bytes into the output.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import si.quasara.edavki.bon.utils.XmlMarshaller;

public abstract class AbstractDocumentSerializer<DATA> extends JsonSerializer<DATA> {
    @Override
    public void serialize(DATA document, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        // The marshaller is created on every call, so concurrent serializations do not share it.
        final XmlMarshaller<DATA> marshaller = new XmlMarshaller<>();
        gen.writeBinary(marshaller.marshal(document).getBytes("UTF-8"));
    }
}
