/*
 * User code wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class UserCode extends StringField {

    public UserCode() {

    }

    public UserCode(String data) {
        super(data);
    }
}
