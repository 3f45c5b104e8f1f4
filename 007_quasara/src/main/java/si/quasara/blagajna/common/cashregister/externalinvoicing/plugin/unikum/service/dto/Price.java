/*
 * Price wrapper whose constructors only delegate to NumericField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class Price extends NumericField {

    public Price() {

    }

    public Price(double data) {
        super(data);
    }
}
