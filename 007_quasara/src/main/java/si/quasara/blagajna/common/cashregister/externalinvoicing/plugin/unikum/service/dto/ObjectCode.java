/*
 * Object code wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class ObjectCode extends StringField {

    public ObjectCode() {

    }

    public ObjectCode(String data) {
        super(data);
    }
}
