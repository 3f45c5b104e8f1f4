/*
 * Document number wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class DocumentNr extends StringField {

    public DocumentNr() {

    }

    public DocumentNr(String data) {
        super(data);
    }
}
