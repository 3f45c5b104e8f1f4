/*
 * Selling point wrapper whose constructors only delegate to StringField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class SellingPoint extends StringField {

    public SellingPoint() {

    }

    public SellingPoint(String data) {
        super(data);
    }
}
