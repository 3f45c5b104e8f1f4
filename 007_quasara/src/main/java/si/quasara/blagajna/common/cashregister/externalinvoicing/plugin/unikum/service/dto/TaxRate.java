/*
 * Tax rate wrapper whose constructors pass a double to NumericField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class TaxRate extends NumericField {

    public TaxRate() {

    }

    public TaxRate(double data) {
        super(data);
    }
}
