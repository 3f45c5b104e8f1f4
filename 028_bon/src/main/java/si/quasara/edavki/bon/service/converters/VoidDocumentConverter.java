/*
 * Builds the void-document DTO that refers to a previously deposited document. It holds the shared
 * issuer Header with no workflow and a body wrapping a reference to that document. Only this
 * direction is implemented.
 */
package si.quasara.edavki.bon.service.converters;

import si.quasara.edavki.bon.data.EdpDocument;
import si.quasara.edavki.bon.data.VoidDocument;
import si.quasara.edavki.bon.service.dto.voiddocument.NfStorno;
import si.quasara.edavki.bon.service.dto.voiddocument.RefDocument;
import si.quasara.edavki.bon.service.dto.voiddocument.VoidBody;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class VoidDocumentConverter extends AbstractDocumentConverter implements Converter<VoidDocument, si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument> {

    @Override
    public si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument toDto(VoidDocument dataClass) {
        si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument dto = new si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument();
        dto.setHeader(getHeader(dataClass, null));
        dto.setBody(new VoidBody(new NfStorno(convert(dataClass.getEdpDocument()))));
        return dto;
    }

    @Override
    public VoidDocument fromDto(si.quasara.edavki.bon.service.dto.voiddocument.VoidDocument dto) {
        throw new NotImplementedException();
    }

    /**
     * The form code is fixed, and the reason gets a fixed prefix and semicolon before the given
     * text. A reason "X" becomes "Preklic bona;X", and a null reason becomes "Preklic bona;null"
     * through string concatenation.
     */
    private RefDocument convert(EdpDocument edpDocument) {
        RefDocument refDocument = new RefDocument();
        refDocument.setDocumentNumber(edpDocument.getDocumentNumber());
        refDocument.setDepositedDate(edpDocument.getDepositedDate());
        refDocument.setFormCode("TB-Unovcitev");
        refDocument.setReason("Preklic bona;" + edpDocument.getReason());
        return refDocument;
    }
}
