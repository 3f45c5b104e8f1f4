package si.quasara.blagajna.order.data;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.address.HardcodedLOVUserType;

/**
 * Stores a document number as its full text and parses it back with the document number format.
 */
public class DocumentNumberUserType extends HardcodedLOVUserType {

    public DocumentNumberUserType() {
        super(DocumentNumber.class);
    }

    @Override
    protected Object getByCode(String code) {
        return DocumentNumber.parse(code);
    }

    @Override
    protected String getCode(Object documentNumber) {
        return ((DocumentNumber) documentNumber).getFullNumberUserType();
    }
}
