/*
 * Guest registration code wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class GuestRegistrationCode extends StringField {

    public GuestRegistrationCode() {

    }

    public GuestRegistrationCode(String data) {
        super(data);
    }
}
