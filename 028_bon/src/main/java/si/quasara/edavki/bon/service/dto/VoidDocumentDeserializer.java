/*
 * Binds the generic deserializer to VoidDocument, so base64 XML in JSON becomes a VoidDocument.
 */
package si.quasara.edavki.bon.service.dto;

import si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument;

public class VoidDocumentDeserializer extends AbstractDocumentDeserializer<VoidDocument> {

    @Override
    Class getClazz() {
        return VoidDocument.class;
    }
}
