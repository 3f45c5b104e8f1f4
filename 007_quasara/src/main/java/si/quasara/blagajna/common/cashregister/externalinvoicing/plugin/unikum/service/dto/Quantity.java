/*
 * Quantity wrapper whose constructors pass a double to NumericField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class Quantity extends NumericField {

    public Quantity() {

    }

    public Quantity(double data) {
        super(data);
    }
}
