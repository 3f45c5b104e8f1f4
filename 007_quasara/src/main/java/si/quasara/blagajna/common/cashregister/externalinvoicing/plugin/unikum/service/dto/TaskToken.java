/*
 * Task token wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class TaskToken extends StringField {

    public TaskToken() {

    }

    public TaskToken(String data) {
        super(data);
    }
}
