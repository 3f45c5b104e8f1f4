/*
 * Tax value wrapper whose constructors pass a double to NumericField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class TaxValue extends NumericField {

    public TaxValue() {

    }

    public TaxValue(double data) {
        super(data);
    }
}
