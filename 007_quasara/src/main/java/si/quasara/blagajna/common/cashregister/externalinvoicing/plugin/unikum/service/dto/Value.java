/*
 * Line value wrapper whose constructors only delegate to NumericField.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.dto;

public class Value extends NumericField {

    public Value() {

    }

    public Value(double data) {
        super(data);
    }
}
